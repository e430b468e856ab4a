/*
 * Runs the full-screen screen shown while an alarm rings. onCreate rebuilds the Alarm from the
 * JSON extra, renders its time and name, and then either starts sound and vibration at once or,
 * when the camera flash is on, after a delay. In every path it schedules a timer that closes the
 * screen after the alarm's duration. Holding the stop or snooze button, the volume keys, a sudden
 * rise in light, a shake or a "finishSounding" broadcast then close or snooze it. The shared flag
 * isClose keeps the delayed runnable, the timer task and the listeners from acting once closing
 * has begun. finish() releases flash, sound, vibration and the notification, and onDestroy removes
 * sensors, callbacks and timers.
 */
package lorvavel.alarmClock;

import lorvavel.Notifier.Notifier;
import lorvavel.alarm.AlarmManagerService;
import lorvavel.alarm.AlarmRunner;
import lorvavel.alarm.Manager;
import lorvavel.camera.CameraService;
import lorvavel.cons.Constants;
import lorvavel.drawing.Circle;
import lorvavel.drawing.CircleAngleAnimation;
import lorvavel.entities.Alarm;
import lorvavel.entities.CameraFlashMode;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.ScreenState;
import lorvavel.entities.Setting;
import lorvavel.entities.actionButton;
import lorvavel.entities.alarmType;
import lorvavel.ringtone.RingtoneService;
import lorvavel.vibrator.VibratorService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvavel.clock.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmSoundingActivity extends Activity
{

    /**
     * One-shot auto-stop timer; every task scheduled on it is cancelled in onDestroy.
     */
    Timer timerStopAlarm = new Timer();
    /**
     * Handle returned by playRingoTone, kept so stopAlarm and finish can stop the same ringtone.
     */
    private Ringtone ringtone;
    /**
     * Starts as an empty Alarm so finish, the key handler and the listeners have an object even
     * when the extras are missing or the JSON fails to parse.
     */
    Alarm alarm;
    BroadcastReceiver broadcast_reciever;
    int currentApiVersion = Build.VERSION.SDK_INT;
    CameraService cameraService;
    SensorManager sensorManager;
    Sensor sensor;
    Sensor sensorAccelerometer;
    /**
     * Previous light reading. The light listener compares each new value against it and then
     * overwrites it.
     */
    float sensorLight = 0;
    /**
     * While true, the next light event only seeds sensorLight, so the first reading can never
     * trigger an action.
     */
    boolean sensorLightFirst = true;
    /**
     * Runs the delayed sound start after the flash period. Its pending callbacks are removed in
     * onDestroy.
     */
    android.os.Handler handlerCameraFlash = new android.os.Handler();
    RingtoneService ringtoneService = null;
    /**
     * Set by snoozeAlarm, finish and onDestroy. Once true, the timer task, the flash runnable, the
     * shake listener and the buttons do nothing.
     */
    boolean isClose = false;
    boolean removeTotalSilent = false;
    /**
     * Stays true until finish runs. onDestroy clears the shared ringtone service only when this is
     * false, so a destroy without finish keeps AlarmRunner.ringtoneService.
     */
    boolean isCloseToAlarmSoundingNotification = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_sounding);
        Bundle b = this.getIntent().getExtras();

        // Resets per-instance state before the intent is read.
        sensorLightFirst = true;
        isClose = false;
        alarm = new Alarm();
        isCloseToAlarmSoundingNotification = true;


        //Textview que pide el apagado de la alarma manual.
        TextView textStoppingAlarmTextView = (TextView) findViewById(R.id.textStoppingAlarm);
        // Hides the stop hint once the app has been installed for longer than
        // TIME_FOR_INFO_STOP_ALARM milliseconds. If the install date cannot be read (null), the
        // hint stays visible.
        try
        {
            PackageManager pm = getApplicationContext().getPackageManager();
            Date installDate = installTimeFromPackageManager(pm, Constants.PACKAGE_NAME);
            Date currentDate = new Date();

            if (textStoppingAlarmTextView != null && installDate != null)
            {
                // Milliseconds elapsed since first install.
                long timeFromPackage = currentDate.getTime() - installDate.getTime();

                if (timeFromPackage > Constants.TIME_FOR_INFO_STOP_ALARM)
                {
                    textStoppingAlarmTextView.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            textStoppingAlarmTextView.setVisibility(View.GONE);
        }

        // Extras carry the alarm as JSON under "alarm" and a boolean under
        // "INTERRUPTION_FILTER_NONE".
        if (b != null)
        {
            try
            {
                //Renderizado
                String strAlarm = b.getString("alarm");
                // If parsing throws, the empty Alarm from above remains, and rendering and the
                // screen-state update are skipped.
                alarm = alarm.fromJson(strAlarm);
                renderAlarm(alarm);
                // Records that the sounding screen is showing this alarm. finish resets the state
                // to none.
                AlarmApp.putScreenState(ScreenState.StateScreen.sounding, alarm, 0);

            }
            catch (Exception e)
            {
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
            }
            try
            {
                removeTotalSilent = b.getBoolean("INTERRUPTION_FILTER_NONE");
            }
            catch (Exception e)
            {
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
            }
        }

        // The alarm is ringing now, so any snooze notification and pending snooze schedule for it
        // are cancelled.
        try
        {
            //Interrupción del zzz.
            Notifier.cancelAlarmSnoozeNotification(getApplicationContext(), alarm);
            Manager.cancelSnoozeAlarm(getApplicationContext(), alarm);
        }
        catch (Exception ex)
        {
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(ex));
        }

        //Si sale de la notificating lanzará un finish.
        boolean force_finish = false;
        // Both actions set force_finish, which only keeps the flash from being switched on.
        // "alarmSoundingFinish" also finishes the activity once setup is done.
        if ("alarmSoundingFinish".equals(getIntent().getAction()))
        {
            force_finish = true;
        }
        if ("alarmSoundingNotification".equals(getIntent().getAction()))
        {
            force_finish = true;
        }

        //Hack para ocultar barra nativa.
        View decorView = getWindow().getDecorView();
        if (decorView != null)
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }


        final ImageButton outStopAlarm = (ImageButton) findViewById(R.id.btnCloseAlarm);
        //Botón ZZZZZZ
        final ImageButton outSnoozeAlarm = (ImageButton) findViewById(R.id.btnZzAlarm);
        //Circulo de fondo.
        final Circle circle = (Circle) findViewById(R.id.circle);

        // AlarmRunner is used as a factory only when its static services have not already been
        // created elsewhere.
        AlarmRunner alarmRunner = new AlarmRunner(alarm, getApplicationContext());
        if (AlarmRunner.ringtoneService != null)
        {
            ringtoneService = AlarmRunner.ringtoneService;
        }
        else
        {
            //Fallback
            ringtoneService = alarmRunner.createRingtoneService();
        }

        // Chooses how sound starts. With flash mode steady or flashing and a device that has a
        // flash, sound is delayed. In every other case it starts now. If
        // AlarmRunner.ringtoneRunning is already true, sound is not restarted and only the
        // auto-stop timer is scheduled.
        if (alarm.getCameraFlashFunctionality() != null)
        {
            if (alarm.getCameraFlashFunctionality().getCameraFlashMode() != null)
            {
                if (alarm.getCameraFlashFunctionality().getCameraFlashMode() != CameraFlashMode.off)
                {

                    if (AlarmRunner.cameraService != null)
                    {
                        cameraService = AlarmRunner.cameraService;
                    }
                    else
                    {
                        //Fallback
                        cameraService = alarmRunner.createCameraService();
                    }

                    if (cameraService.hasFlash())
                    {
                        if (!force_finish)
                        {
                            if (alarm.getCameraFlashFunctionality().getCameraFlashMode() == CameraFlashMode.steady)
                            {
                                cameraService.setOnLight();
                            }

                            if (alarm.getCameraFlashFunctionality().getCameraFlashMode() == CameraFlashMode.flashing)
                            {
                                cameraService.setOnFlicker();
                            }
                        }
                        // Default wait of 3 s. Example: getWaitToSound 5 gives a delay of 5*1000 +
                        // 10000 = 15000 ms before sound.
                        int waitSeconds = 3;
                        if (alarm.getCameraFlashFunctionality().getWaitToSound() > 0)
                        {
                            waitSeconds = alarm.getCameraFlashFunctionality().getWaitToSound();
                        }

                        handlerCameraFlash.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Skipped when the screen was closed or snoozed during the flash
                                // period.
                                if (!isClose)
                                {
                                    if (!AlarmRunner.ringtoneRunning)
                                    {
                                        AlarmManagerService alarmManager = new AlarmManagerService();
                                        // Removes the flash alarm for this alarm before sound
                                        // begins.
                                        alarmManager.removeFlashAlarm(getApplicationContext(), alarm);
                                        playAlarmAndCheckStop();
                                    }
                                    else
                                    {
                                        timerStopAlarm();
                                    }
                                }

                                handlerCameraFlash.removeCallbacks(this);
                            }
                        }, (waitSeconds * 1000) + 10000); //Milliseconds.
                    }
                    else
                    {
                        // The device has no flash, so the delay is skipped and sound starts at
                        // once.
                        if (!AlarmRunner.ringtoneRunning)
                        {
                            playAlarmAndCheckStop();
                        }
                        else
                        {
                            timerStopAlarm();
                        }
                    }
                }
                else
                {
                    if (!AlarmRunner.ringtoneRunning)
                    {
                        playAlarmAndCheckStop();
                    }
                    else
                    {
                        timerStopAlarm();
                    }
                }
            }
            else
            {
                if (!AlarmRunner.ringtoneRunning)
                {
                    playAlarmAndCheckStop();
                }
                else
                {
                    timerStopAlarm();
                }
            }
        }
        else
        {
            if (!AlarmRunner.ringtoneRunning)
            {
                playAlarmAndCheckStop();
            }
            else
            {
                timerStopAlarm();
            }
        }

        // These flags let the window show over the lock screen, dismiss the keyguard, wake the
        // screen and go fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Valores por defectos definidos.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            circle.setVisibility(View.INVISIBLE);
            outStopAlarm.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.button_ripple, null));
            outSnoozeAlarm.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.button_ripple_zz, null));
        }
        else
        {
            outStopAlarm.getResources().getDisplayMetrics();

            TableRow.LayoutParams params = new TableRow.LayoutParams((int) getResources().getDimension(R.dimen.widthButtonSounding), (int) getResources().getDimension(R.dimen.heightButtonSounding));

            params.setMargins(0, 0, 0, 0);

            outStopAlarm.setLayoutParams(params);
            outSnoozeAlarm.setLayoutParams(params);

        }

        // Stops the alarm only after a hold. Each touch event compares its time with the
        // press-down time, so a tap shorter than TIME_WAIT_TO_ACTION does nothing.
        outStopAlarm.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getEventTime() - event.getDownTime() > Constants.TIME_WAIT_TO_ACTION)
                {
                    if (isClose)
                    {

                    }
                    else
                    {
                        finish();
                    }
                }
                // Before Lollipop, a red circle sweeps 360 degrees over 1 s. It restarts on each
                // touch event and is cleared when the finger lifts.
                if (currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    //Animación código.
                    CircleAngleAnimation animationStopAlarm = new CircleAngleAnimation(circle, 360);
                    animationStopAlarm.setDuration(1000); // 1 segundo 360 grados.
                    int red = 255;
                    int green = 0;
                    int blue = 0;
                    int transparent = 255;
                    int colorRGB = android.graphics.Color.argb(transparent, red, green, blue); // the color
                    circle.setColor(colorRGB);
                    circle.startAnimation(animationStopAlarm);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        circle.clearAnimation();
                    }
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });

        //Evento sobre botón establecido
        outSnoozeAlarm.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getEventTime() - event.getDownTime() > Constants.TIME_WAIT_TO_ACTION)
                {
                    if (isClose)
                    {
                        //Esperando cierre...
                    }
                    else
                    {
                        snoozeAlarm(getApplicationContext(), alarm);

                    }
                }

                if (currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    //Animación código.
                    CircleAngleAnimation animation = new CircleAngleAnimation(circle, 360);
                    animation.setDuration(1000); // 1 segundo 360 grados.
                    // The snooze sweep uses the colorBackZz resource instead of red.
                    int colorRGB = getApplicationContext().getResources().getColor(R.color.colorBackZz);
                    circle.setColor(colorRGB);
                    circle.startAnimation(animation);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        circle.clearAnimation();
                    }
                }
                return false;
            }
        });

        // Setup has run so state and notifications are consistent, and the activity then closes at
        // once.
        if ("alarmSoundingFinish".equals(getIntent().getAction()))
        {
            finish();
        }

        //Escuchador de mensajería.
        broadcast_reciever = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("finishSounding"))
                {
                    //Finalizamos solo lo que esté en sonando;
                    finish();
                }
            }
        };

    }


    /**
     * isClose is set first so the timer task, flash runnable and listeners stop acting. The snooze
     * is then scheduled, AlarmSnoozeActivity is started with the alarm and its countdown window, a
     * snooze notification is posted, and this screen finishes.
     */
    private void snoozeAlarm(Context applicationContext, Alarm alarm)
    {
        isClose = true;
        Manager.putZzAlarm(applicationContext, alarm);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), AlarmSnoozeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Opens the snooze screen in a new, cleared task that is kept out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Calendar calendar = Calendar.getInstance();
        Bundle b = new Bundle();
        b.putString("alarm", alarm.toJson());
        long currentMillis = calendar.getTime().getTime();
        b.putLong("initTime", currentMillis);
        // Snooze interval in minutes converted to ms. Example: interval 10 gives endTime =
        // initTime + 600000.
        long endMillis = currentMillis + (alarm.getIntervalSnooze() * 60 * 1000);
        b.putLong("endTime", endMillis);
        intent.putExtras(b);
        startActivity(intent);
        overridePendingTransition(0, 0);

        //Lanzamiento de notificación.
        Notifier.alarmSnoozeNotification(applicationContext, alarm, currentMillis); // Tiempo actual

        finish();
    }


    /**
     * Starts sound or vibration, then schedules the auto-stop timer.
     */
    private void playAlarmAndCheckStop()
    {
        playAlarm();
        timerStopAlarm();

    }

    /**
     * Only looks up the light sensor. Listener registration happens in onResume. On any exception
     * sensorManager is cleared, which disables registration for both sensors.
     */
    public void runSensorLight()
    {
        try
        {
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT))
            {
                if (sensorManager == null)
                {
                    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                }
                // getDefaultSensor returns null when the device has no such sensor.
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }
        }
        catch (Exception e)
        {
            sensorManager = null;
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * Same pattern as runSensorLight for the accelerometer. Both share one SensorManager.
     */
    public void runSensorAccelerometer()
    {
        try
        {
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
            {
                if (sensorManager == null)
                {
                    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                }
                sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
        catch (Exception e)
        {
            sensorManager = null;
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
        }
    }


    /**
     * Acts on a sudden increase in light between two consecutive readings. The baseline moves with
     * every event, so only a jump bigger than the threshold counts, and a slow rise never does.
     * Example: calibration 10 gives a threshold of 116, so a reading of 150 after 20 (rise 130)
     * triggers.
     */
    public SensorEventListener lightListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent event)
        {
            float light = event.values[0];
            // Default threshold input. A positive per-alarm calibration replaces it.
            long calibrate = Constants.SENSOR_LIGHT;

            if (alarm.getCalibrateSensorLight() > 0)
            {
                calibrate = alarm.getCalibrateSensorLight();
            }

            if (alarm.isSensorLight() && !sensorLightFirst)
            {
                if ((light - sensorLight) > getInvertCalibrate(calibrate))
                {
                    // Snooze snoozes. Any other configured action posts a notice and finishes.
                    if (alarm.getActionSensorLight() == actionButton.snooze)
                    {
                        Notifier.sendNotificationAlarm(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notifySnoozeSoundedAlarmLight));
                        snoozeAlarm(getApplicationContext(), alarm);
                    }
                    else
                    {
                        Notifier.sendNotificationAlarm(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notifySoundedAlarmLight));
                        finish();

                    }
                }
            }

            sensorLightFirst = false;
            sensorLight = light;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }
    };

    /**
     * Shake detector. Events are throttled to one every 300 ms, and an action fires when total
     * acceleration exceeds 2 g.
     */
    public SensorEventListener AccelerometerListener = new SensorEventListener()
    {

        final long SHAKE_WAIT_TIME_MS = 300;
        long mShakeTime = 0;

        public void onSensorChanged(SensorEvent event)
        {

            long curTime = System.currentTimeMillis();
            // only allow one update every 300ms.
            if ((curTime - mShakeTime) > SHAKE_WAIT_TIME_MS)
            {
                mShakeTime = curTime;
                // Each axis is converted to g. Example: (0, 0, 9.81) gives a magnitude of about
                // 1.0. (15, 15, 9.81) gives about 2.38, which passes the > 2 check.
                final float gX = (event.values[0]) / SensorManager.GRAVITY_EARTH;
                final float gY = (event.values[1]) / SensorManager.GRAVITY_EARTH;
                final float gZ = (event.values[2]) / SensorManager.GRAVITY_EARTH;

                // gForce will be close to 1 when there is no movement.
                double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                if (gForce > 2 && !isClose)
                {

                    // Only snooze and muted act. Any other configured shake action is ignored.
                    if (alarm.getShakeDevice() != null && alarm.getShakeDevice().isActiveShake())
                    {
                        if (alarm.getShakeDevice().getActionButtonShake() == actionButton.snooze)
                        {
                            snoozeAlarm(getApplicationContext(), alarm);
                        }
                        else if (alarm.getShakeDevice().getActionButtonShake() == actionButton.muted)
                        {
                            //Parar el sonido.
                            finish();
                        }
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }
    };


    /**
     * sensorManager is non-null only when renderAlarm asked for at least one sensor. A
     * registration failure clears it, so onDestroy skips unregistering.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (sensorManager != null)
        {
            try
            {
                sensorManager.registerListener(lightListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(AccelerometerListener, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            }
            catch (Exception e)
            {
                sensorManager = null;
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
            }
        }
        registerReceiver(broadcast_reciever, new IntentFilter("finishSounding"));

    }

    /**
     * Unregistration failures are only logged, so pausing never throws here.
     */
    @Override
    protected void onPause()
    {
        try
        {
            unregisterReceiver(broadcast_reciever);
        }
        catch (Exception e)
        {
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
        }
        super.onPause();
    }

    /**
     * Fills in the time and name, and requests the light and motion sensors the alarm enables.
     * Without a stored setting, the clock uses the 24-hour format.
     */
    private void renderAlarm(Alarm alarm)
    {
        if (alarm != null)
        {
            TextView HourAlarm = (TextView) findViewById(R.id.HourAlarm);
            TextView textAlarm = (TextView) findViewById(R.id.textAlarm);
            if (alarm.getTime() != null)
            {
                //Mirar fecha hora o 12 horas.
                Setting setting = AlarmApp.getAppSetting(this);
                ClockFormat clockFormat = ClockFormat.twentyFour;
                if (setting != null)
                {
                    clockFormat = setting.getClockFormat();
                }

                SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm");
                if (ClockFormat.twelve.equals(clockFormat))
                {
                    SimpleDateFormat twelveHour = new SimpleDateFormat("hh:mm");
                    Calendar c = Calendar.getInstance();
                    c.setTime(alarm.getTime());

                    String amPm = "";
                    if (c.get(Calendar.AM_PM) == Calendar.AM)
                    {
                        amPm = getResources().getString(R.string.am);
                    }
                    else
                    {
                        amPm = getResources().getString(R.string.pm);
                    }

                    SpannableStringBuilder result = new SpannableStringBuilder(twelveHour.format(alarm.getTime()) + amPm);
                    // "hh:mm" always yields 5 characters, so the span from index 5 covers exactly
                    // the AM/PM suffix and draws it at 35% size. Example: 19:05 renders "07:05"
                    // followed by the pm text.
                    int lengthFinal = 5 + amPm.length();
                    result.setSpan(new RelativeSizeSpan(0.35f), 5, lengthFinal, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

                    HourAlarm.setText(result);
                }
                else
                {
                    HourAlarm.setText(formatDate.format(alarm.getTime()));
                }
                textAlarm.setText(getAlarmName(alarm));
            }

            if (alarm.isSensorLight())
            {
                runSensorLight();
            }

            if (alarm.getShakeDevice() != null && alarm.getShakeDevice().isActiveShake())
            {
                runSensorAccelerometer();
            }

        }
    }

    /**
     * An empty name falls back to the default alarmText resource. A name of at least
     * MAX_TEXT_NAME_ALARM characters is cut to its first 24 characters plus "..".
     */
    private String getAlarmName(Alarm alarm)
    {
        String alarmTextDefault = getApplicationContext().getResources().getString(R.string.alarmText);
        String returnText = alarmTextDefault;
        if (alarm != null && alarm.getName().length() > 0)
        {
            if (alarm.getName().length() < Constants.MAX_TEXT_NAME_ALARM)
            {
                returnText = alarm.getName();
            }
            else
            {
                returnText = alarm.getName().substring(0, 24) + "..";
            }
        }
        return returnText;

    }


    /**
     * Schedules one task after the alarm's duration in minutes, or DURATION_ALARM when the
     * duration is not positive. Example: duration 5 gives 300000 ms. The task runs on the Timer
     * thread, posts a stop notification and finishes, unless the screen is already closing.
     */
    private void timerStopAlarm()
    {
        TimerTask timerTask = new java.util.TimerTask()
        {

            public void run()
            {
                //Sacamos la notificating.
                int duration = Constants.DURATION_ALARM;
                if (alarm != null && alarm.getDuration() > 0)
                {
                    duration = alarm.getDuration();
                }
                if (isClose)
                {
                    //No se hace nada.
                }
                else
                {
                    Notifier.sendNotificationAlarmStop(getApplicationContext(), duration);
                    //Rompemos la actividad
                    finish();
                }
            }
        };
        // Fallback delay in ms, used when the alarm has no positive duration.
        long minutes = Constants.DURATION_ALARM * 60 * 1000; //2 Minutos

        if (alarm != null && alarm.getDuration() > 0)
        {
            minutes = alarm.getDuration() * 1000 * 60;
        }
        timerStopAlarm.schedule(timerTask, minutes);
    }

    //Parar la alarma
    private void stopAlarm()
    {
        if (ringtoneService != null)
        {
            ringtoneService.stopRingoTone(getApplicationContext(), ringtone);
        }
        VibratorService vibratorService = new VibratorService();
        vibratorService.stop(getApplicationContext());

    }

    /**
     * A missing alarm type is saved as sound. Sound types play the alarm's ringtone, or the
     * service's first ringtone when none is stored. Vibrate types start vibration, and
     * soundAndVibrate does both.
     */
    private void playAlarm()
    {
        this.stopAlarm();

        if (alarm.getAlarmType() == null)
        {
            alarm.setAlarmType(alarmType.sound);
        }


        if (alarm.getAlarmType().equals(alarmType.sound) || alarm.getAlarmType().equals(alarmType.soundAndVibrate))
        {
            RingotoneData ringotoneData = alarm.getRingotoneData();
            if (ringotoneData == null)
            {
                //Obtenemos el sonido por defecto, el primero de la lista.
                ringotoneData = ringtoneService.getRingoTone(getApplicationContext(), 0);
            }
            ringtone = ringtoneService.playRingoTone(getApplicationContext(), ringotoneData.getUri(), alarm.getSound());
        }
        if (alarm.getAlarmType().equals(alarmType.vibrate) || alarm.getAlarmType().equals(alarmType.soundAndVibrate))
        {
            VibratorService vibratorService = new VibratorService();
            vibratorService.vibrate(getApplicationContext(), null);
        }
    }

    /**
     * super.onKeyDown is never called, so the default handling for these keys is bypassed. Back
     * and Home return false. The volume keys mute or snooze according to getActionVolumeButton.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            //Bloqueamos boton back;
            case KeyEvent.KEYCODE_BACK:
            {
                return false;
            }
            case KeyEvent.KEYCODE_HOME:
            {
                return false;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if (alarm.getActionVolumeButton() == actionButton.muted)
                {
                    finish();
                }
                else if (alarm.getActionVolumeButton() == actionButton.snooze)
                {
                    snoozeAlarm(getApplicationContext(), alarm);
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                if (alarm.getActionVolumeButton() == actionButton.muted)
                {
                    finish();
                }
                else if (alarm.getActionVolumeButton() == actionButton.snooze)
                {
                    snoozeAlarm(getApplicationContext(), alarm);
                }
                break;
            }
            default:
            {
                break;
            }

        }
        // Returning true reports volume and other keys as handled, so they do not fall through to
        // default handling.
        return true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Order matters. isClose is set first so pending work becomes a no-op, and the notification
     * flag is cleared so onDestroy releases the shared ringtone service. Then the screen state is
     * reset, the flash alarm is removed, the camera is closed, sound and vibration stop,
     * AlarmRunner is torn down and the sounding notification is cancelled.
     */
    @Override
    public void finish()
    {
        isClose = true;
        isCloseToAlarmSoundingNotification = false;
        AlarmApp.putScreenState(ScreenState.StateScreen.none, null, 0);
        if (alarm.getCameraFlashFunctionality() != null)
        {
            if (alarm.getCameraFlashFunctionality().getCameraFlashMode() != null)
            {
                if (alarm.getCameraFlashFunctionality().getCameraFlashMode() != CameraFlashMode.off)
                {
                    AlarmManagerService alarmManager = new AlarmManagerService();
                    alarmManager.removeFlashAlarm(getApplicationContext(), alarm);
                }
            }
        }
        try
        {
            //apagado de la camara
            if (cameraService == null)
            {
                // When no camera service was ever obtained, a new one is created here just to
                // ensure the camera is closed.
                cameraService = new CameraService(getApplicationContext());
            }
            cameraService.close();
        }
        catch (Exception e)
        {
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
        }

        try
        {
            if (ringtone != null)
            {
                ringtone.stop();
            }
        }
        catch (Exception e)
        {

        }
        AlarmRunner.destroy();
        try
        {
            // Runs while ringtoneService is still set. onDestroy clears it only afterwards.
            stopAlarm();
        }
        catch (Exception e)
        {

        }

        Notifier.cancelAlarmSoundingNotification(getApplicationContext());

        super.finish();
    }

    /**
     * Each sensor listener is unregistered in its own try, so one failure does not block the
     * other.
     */
    @Override
    public void onDestroy()
    {
        isClose = true;
        if (sensorManager != null)
        {
            try
            {
                sensorManager.unregisterListener(lightListener);
            }
            catch (Exception e)
            {
                sensorManager = null;
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
            }
            try
            {
                sensorManager.unregisterListener(AccelerometerListener);
            }
            catch (Exception e)
            {
                sensorManager = null;
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
            }
        }
        try
        {
            // Drops the delayed sound start if the screen goes away during the flash period.
            handlerCameraFlash.removeCallbacksAndMessages(null);
        }
        catch (Exception e)
        {
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
        }

        // Cancels the auto-stop task so it cannot call finish on a destroyed activity.
        timerStopAlarm.cancel();
        timerStopAlarm.purge();
        if (!isCloseToAlarmSoundingNotification)
        {
            AlarmRunner.ringtoneService = null;
            ringtoneService = null;
            ringtone = null;
        }
        super.onDestroy();

    }

    /**
     * The threshold shrinks as the calibration grows. Example: value 10 gives 123 - 7 = 116, and
     * value 50 gives 123 - 47 = 76.
     */
    private long getInvertCalibrate(long value)
    {
        return 123 - (value - 3);
    }

    /**
     * Reads PackageInfo.firstInstallTime by reflection for the package named by sourceDir. Any of
     * the caught errors returns null, which leaves the stop hint visible.
     */
    private java.util.Date installTimeFromPackageManager(PackageManager pm, String sourceDir)
    {
        Long time = null;
        java.util.Date date = null;
        PackageManager packMgmr = pm;
        String apkName = sourceDir;
        try
        {
            PackageInfo pkgInfo = packMgmr.getPackageInfo(apkName, 0);
            Field field = PackageInfo.class.getField("firstInstallTime");
            time = new Long(field.getLong(pkgInfo));
            date = new java.util.Date(time);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (NoSuchFieldException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (SecurityException e)
        {
        }
        return date;
    }

}
