/*
 * Runs a dialog that measures ambient light and turns the brightest reading into a calibration
 * step shown on a seek bar. The constructor builds the dialog once, and Show displays it. The
 * calculate button registers lightListener, animates the bar for 180 ticks of 25 ms (about 4.5 s),
 * then stops the sensor and maps the peak reading to a bar position. Save either passes the value
 * to the registered listener (onlyCalculate mode) or asks for confirmation and then stores it
 * through AlarmApp and Manager. MaxCalibrateSensorLight is shared between the sensor callback and
 * ComputeSensorValue.
 */
package lorvavel.alarmClock.lightSensor;

import lorvavel.alarm.Manager;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.cons.Constants;
import lorvavel.util.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvavel.clock.R;

public class LightSensorAdjustment {
    public interface LightSensorAdjustmentListener {
        /**
         * Receives the value converted from the seek bar position when save is pressed in
         * onlyCalculate mode.
         */
        void onSensorCalibrate(long calibratedValue);
    }
    /**
     * Highest reading seen since the last runSensorLight call, which resets it to 0 so each
     * measurement starts fresh.
     */
    float MaxCalibrateSensorLight =0;
    /**
     * Counts animation ticks of 25 ms each; the measurement ends once it passes 180.
     */
    long currentTime=0;
    private Activity activity;
    /**
     * When true, save hands the value to the listener instead of confirming and persisting it.
     */
    boolean onlyCalculate=false;
    SensorManager   sensorManager;
    Sensor sensor;

    TextView textSensorMsg1;
    Button btnCalculateLightSensor;
    Button btnSupportSensorCancel;
    Button btnSaveCalculateLightSensor;
    private LightSensorAdjustmentListener lightSensorAdjustmentListener;

    public LightSensorAdjustment(Activity activity){
        this.activity=activity;
        // Building the dialog here creates the views before Show and places the stored calibration
        // on the seek bar.
        alertDialogLightSensorAdjustment = buildConsentForm();
        MaxCalibrateSensorLight=0;
    }
    public LightSensorAdjustment(Activity activity,boolean onlyCalculate){
        this.activity=activity;
        this.onlyCalculate=onlyCalculate;
        alertDialogLightSensorAdjustment = buildConsentForm();
        MaxCalibrateSensorLight=0;
    }
    SeekBar seekBarCalibrateLightSupport;
    public void setCustomObjectListener(LightSensorAdjustmentListener listener) {
        this.lightSensorAdjustmentListener = listener;
    }
    /**
     * For TYPE_LIGHT, values[0] is illuminance in lux. Only the running maximum is kept, so a
     * brief bright flash decides the result.
     */
    public SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float cSensorValue = event.values[0];

            if (MaxCalibrateSensorLight<cSensorValue)  MaxCalibrateSensorLight=cSensorValue;
            // Shows the peak so far, not the latest reading.
            textSensorMsg1.setText(String.valueOf(MaxCalibrateSensorLight)); ;
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Asks before overwriting the stored calibration. On Accept, the bar position is converted by
     * Util, saved both in app settings and through Manager, and both this prompt and the
     * adjustment dialog are closed.
     */
    public void confirmApply(AlertDialog alertDialogConsent){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(  activity.getResources().getString(R.string.confirmAutoLightSensor) );
        builder.setPositiveButton(activity.getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        long v= Util.getValueCalibrateSensorLight(seekBarCalibrateLightSupport.getProgress(),seekBarCalibrateLightSupport.getMax());
                        AlarmApp.setLightSensorDefaultValue(activity.getApplicationContext(),v);
                        Manager.saveLightSensor(activity,v);
                        alertDialogConsent.dismiss();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private AlertDialog buildConsentForm() {


        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.light_sensor_adjustment, null, false);
        textSensorMsg1 = (TextView) view.findViewById(R.id.textSensorMsg1);
        btnCalculateLightSensor= (Button) view.findViewById(R.id.btnCalculateLightSensor);
        btnSaveCalculateLightSensor= (Button) view.findViewById(R.id.btnSaveCalculateLightSensor);
        btnSupportSensorCancel = (Button) view.findViewById(R.id.btnSupportSensorCancel);
        seekBarCalibrateLightSupport = (SeekBar) view.findViewById(R.id.seekBarCalibrateLightSupport);

        long  calibrateSensorValue= AlarmApp.getLightSensorDefaultValue(activity.getApplicationContext());
        seekBarCalibrateLightSupport.setMax(Constants.SEEKBAR_MAX_PROGRESS);
        // Converts the stored value back to a bar position so the bar opens at the current
        // setting.
        seekBarCalibrateLightSupport.setProgress( Util.getProgressValueCalibrateSensorLightToProgress(calibrateSensorValue,seekBarCalibrateLightSupport.getMax()));
        btnCalculateLightSensor.setEnabled(true);
        // Returning true consumes every touch, so the user cannot drag the bar; it moves only
        // through the animation and ComputeSensorValue.
        seekBarCalibrateLightSupport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        btnCalculateLightSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden during measurement so a half-finished value cannot be saved; it reappears
                // when the run ends.
                btnSaveCalculateLightSensor.setVisibility(View.INVISIBLE);
                btnCalculateLightSensor.setEnabled(false);
                runSensorLight();
                // The Handler is created on the click's thread, so the runnable can update the
                // views directly.
                final Handler handler = new Handler();
                currentTime=0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentTime++;
                        if (currentTime>180) {
                            try {
                                btnSaveCalculateLightSensor.setVisibility(View.VISIBLE);
                                Destroy();
                            } catch (Exception ex) {

                                Log.e("LightSensorAdjustment", Log.getStackTraceString(ex));
                            }
                            btnCalculateLightSensor.setEnabled(true);
                            handler.removeCallbacks(this);
                            // Runs after the sensor is stopped, so MaxCalibrateSensorLight no
                            // longer changes while it is read.
                            ComputeSensorValue();


                        } else {
                            // Cycles progress through 0..39 as a busy indicator, so the bar
                            // position means nothing until ComputeSensorValue sets it.
                            int iProgress = seekBarCalibrateLightSupport.getProgress() + 1;
                            if (iProgress > 39) iProgress = 0;
                            seekBarCalibrateLightSupport.setProgress(iProgress);
                            handler.postDelayed(this, 25);
                        }
                    }
                }, 25);
            }
        });
        AlertDialog alertDialogConsent = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(true)
                .create();
        alertDialogConsent.setCanceledOnTouchOutside(true);
        // Back or an outside touch unregisters the sensor listener through Destroy.
        alertDialogConsent.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Destroy();

            }
        });

        btnSaveCalculateLightSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In onlyCalculate mode with no listener set, the press does nothing and the
                // dialog stays open.
                if(onlyCalculate){
                    if (lightSensorAdjustmentListener != null) {
                        long calibrateSensorValue = Util.getValueCalibrateSensorLight(seekBarCalibrateLightSupport.getProgress(), seekBarCalibrateLightSupport.getMax());
                        lightSensorAdjustmentListener.onSensorCalibrate(calibrateSensorValue);
                        alertDialogConsent.dismiss();
                    }

                }else{
                    confirmApply(alertDialogConsent);
                }
            }
        });
        btnSupportSensorCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialogConsent.dismiss();

            }
        });
        return alertDialogConsent;
    }

    /**
     * Maps peak lux to a step from 8 (below 100) down to 3 (8000 or more), then multiplies it by 4
     * to get the bar position, so darker rooms give higher values. For example, a peak of 1200
     * gives step 6 and progress 24, a peak of 50 gives 32, and a peak of 9000 gives 12.
     */
    private void ComputeSensorValue() {
        int iVal=4;

        if( MaxCalibrateSensorLight<100) iVal=8;
        else
        if( MaxCalibrateSensorLight<500) iVal=7;
        else
        if( MaxCalibrateSensorLight<2000) iVal=6;
        else
        if( MaxCalibrateSensorLight<5000) iVal=5;
        else
        if( MaxCalibrateSensorLight<8000) iVal=4;
        else
            iVal=3;

        iVal = iVal*4;
        seekBarCalibrateLightSupport.setProgress(iVal);
    }

    private AlertDialog alertDialogLightSensorAdjustment;


    /**
     * Resets the peak, gets the SensorManager on first use and registers lightListener on the
     * default light sensor. Without the light feature nothing is registered, the peak stays 0 and
     * ComputeSensorValue then yields 32.
     */
    public void runSensorLight() {



        try{
            MaxCalibrateSensorLight=0;
            PackageManager packageManager = activity.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {

                if (sensorManager == null) {
                    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                }

                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

                sensorManager.registerListener(
                        lightListener,
                        sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);

            }



        } catch (Exception ex) {

            // Clearing the manager makes the next call fetch it again.
            sensorManager = null;
            Log.e("LightSensorAdjustment", Log.getStackTraceString(ex));

        }

    }

    /**
     * Removes lightListener from every sensor it was registered on; does nothing if no manager was
     * obtained.
     */
    public void stopSensorLight() {
        if (sensorManager != null) {
            try {


                sensorManager.unregisterListener(lightListener);

            } catch (Exception ex) {

                sensorManager = null;
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(ex));
            }
        }

    }

    public void Show() {
        alertDialogLightSensorAdjustment.show();

    }
    /**
     * Drops the manager and sensor references after unregistering; runSensorLight fetches them
     * again on the next measurement.
     */
    public void Destroy() {
        stopSensorLight();
        sensorManager = null;
        sensor=null;

    }
}
