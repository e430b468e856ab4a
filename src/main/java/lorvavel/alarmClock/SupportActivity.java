/*
 * Support screen that gives shortcuts to the system's battery optimization settings and Do Not
 * Disturb access settings, plus a light sensor calibration dialog. onCreate first hides sections
 * that cannot work on this device: both settings sections with their separators below Android M,
 * and the light sensor section when the device reports no light sensor feature. It then wires one
 * click handler per button. Every handler catches any exception, logs it under the "CreateAlarm"
 * tag and otherwise leaves the user on this screen.
 */
package lorvavel.alarmClock;

import lorvavel.alarmClock.lightSensor.LightSensorAdjustment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavel.clock.R;

public class SupportActivity extends AppCompatActivity {

    Button btnGoToSettingBattery;
    Button btnGoToSetting;
    Button btnCalibratingLightSensor;
    LightSensorAdjustment lightSensorAdjustment;
    LinearLayout linearSupportAllowBackgroud;
    LinearLayout linearSupportSensorLight;
    LinearLayout linearSupportNotDisturbAccess;
    View lineSeparatorSupportBattery;
    View lineSupportNotDisturbAccessSeparator;
    View lineSupportSensorLight;

    /**
     * SDK level read once when the activity object is created; only used to decide which sections
     * to hide.
     */
    int currentApiVersion = Build.VERSION.SDK_INT;

    /*
     * Basic configuration
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // Support section
        linearSupportAllowBackgroud = (LinearLayout)findViewById(R.id.linearSupportAllowBackgroud);
        lineSeparatorSupportBattery = findViewById(R.id.lineSeparatorSupportBattery);

        linearSupportNotDisturbAccess = (LinearLayout)findViewById(R.id.linearSupportNotDisturbAccess);
        lineSupportNotDisturbAccessSeparator = findViewById(R.id.lineSupportNotDisturbAccessSeparator);

        linearSupportSensorLight = (LinearLayout)findViewById(R.id.linearSupportSensorLight);
        lineSupportSensorLight = findViewById(R.id.lineSupportSensorLight);
        // Both settings actions used below exist only from API 23 (M), so their sections and
        // separators are removed from the layout on older systems.
        if (currentApiVersion < Build.VERSION_CODES.M) {
            this.linearSupportAllowBackgroud.setVisibility(View.GONE);
            this.lineSeparatorSupportBattery.setVisibility(View.GONE);

            this.linearSupportNotDisturbAccess.setVisibility(View.GONE);
            this.lineSupportNotDisturbAccessSeparator.setVisibility(View.GONE);
        }

        // Uses the package manager's feature list rather than querying the sensor itself, so a
        // device that does not declare the feature never shows the calibration option.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            this.linearSupportSensorLight.setVisibility(View.GONE);
            this.lineSupportSensorLight.setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnGoToSettingBattery = (Button)findViewById(R.id.btnGoToSettingBattery);
        btnGoToSetting = (Button)findViewById(R.id.btnGoToSetting);
        btnCalibratingLightSensor = (Button)findViewById(R.id.btnCalibratingLightSensor);

        // Battery optimization settings
        btnGoToSettingBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system list where the user can exempt apps from battery
                    // optimization; NEW_TASK starts it in its own task. A device without this
                    // screen throws, which the catch below logs.
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception ignored) {
                    Log.e("CreateAlarm", ignored.getMessage());
                }
            }
        });

        // Do not disturb access settings
        btnGoToSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system page where the user grants apps access to Do Not Disturb
                    // policy; failures are logged like the battery button.
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception ignored) {
                    Log.e("CreateAlarm", ignored.getMessage());
                }
            }
        });

        // Calibrating light sensor
        btnCalibratingLightSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception while building or showing the calibration dialog is caught
                    // here, so it cannot crash the screen.
                    showLightSensorAdjustment();
                } catch (Exception ignored) {
                    Log.e("CreateAlarm", ignored.getMessage());
                }
            }
        });
    }

    /**
     * Creates a new LightSensorAdjustment bound to this activity on each click, replacing the
     * previous reference, and calls its Show method.
     */
    private void showLightSensorAdjustment() {
        lightSensorAdjustment = new LightSensorAdjustment(this);

        lightSensorAdjustment.Show();
    }

}
