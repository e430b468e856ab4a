/*
 * Shows the current time over the lock screen with a live countdown until a snoozed alarm rings
 * again. onCreate reads the alarm JSON and the snooze start time from the intent extras and
 * registers the snooze screen state. renderAlarm then starts a one-second CountDownTimer that
 * redraws the clock and the time remaining. The flags isCancel, isClose and clearNotification are
 * shared by the touch listener, the timer callbacks and finish, which resets the screen state, may
 * cancel the notification and stops the timer.
 */
package lorvavel.alarmClock;

import lorvavel.Notifier.Notifier;
import lorvavel.alarm.Manager;
import lorvavel.cons.Constants;
import lorvavel.drawing.Circle;
import lorvavel.drawing.CircleAngleAnimation;
import lorvavel.entities.Alarm;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.ScreenState;
import lorvavel.entities.Setting;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavel.clock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AlarmSnoozeActivity extends AppCompatActivity {

    TextView TimeToAlarmRun;
    TextView HourAlarmSnooze;
    TextView HourAlarmSnoozeSeconds;
    CountDownTimer countDownTimer;
    Alarm alarm;
    /**
     * Epoch milliseconds when the snooze began, taken from the extras; the snooze ends at this
     * time plus the alarm's snooze interval in minutes.
     */
    long initTime = 0;
    int currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Set by a long press while the timer exists; the next onTick then finishes the screen, and
     * finish also cancels the timer.
     */
    boolean isCancel = false;
    /**
     * Set only in finish; it stops onTick from redrawing and keeps the touch listener from closing
     * the screen a second time.
     */
    boolean isClose = false;
    /**
     * finish cancels the snooze notification only when this is true, so a countdown that simply
     * runs out leaves the notification alone.
     */
    boolean clearNotification = false;
    ImageButton btnCloseAlarmSnooze;
    String ampm = "";
    /**
     * Starts as the 24-hour pattern; renderAlarm swaps in "hh:mm" when the setting is twelve-hour,
     * and onTick reuses whatever it holds.
     */
    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
    ClockFormat clockFormat = ClockFormat.twentyFour;
    Circle circle;

    /**
     * The back key does nothing, so the screen closes only through the button, the finish action
     * or the end of the countdown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are reset because finish sets isClose and the touch listener can set
        // clearNotification.
        isClose = false;
        clearNotification = false;
        setContentView(R.layout.activity_alarm_snooze);
        //Turn on screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);//262144
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);//4194304
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);//524288
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);//2097152
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);//1073741824
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing keep-screen-on lets the screen time out normally while the snooze countdown is
        // shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TimeToAlarmRun = (TextView) findViewById(R.id.TimeToAlarmRun);
        HourAlarmSnooze = (TextView) findViewById(R.id.HourAlarmSnooze);
        HourAlarmSnoozeSeconds = (TextView) findViewById(R.id.HourAlarmSnoozeSeconds);
        btnCloseAlarmSnooze = (ImageButton) findViewById(R.id.btnCloseAlarmSnooze);
        circle = findViewById(R.id.circleSnooze);

        //Init Alarm
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // If parsing throws, the exception is logged, renderAlarm is skipped and no
                // countdown timer is created.
                alarm = new Alarm().fromJson(bundle.getString("alarm"));
                initTime = bundle.getLong("initTime");
                //notify if is running
                AlarmApp.putScreenState(ScreenState.StateScreen.snooze, alarm, initTime);
                //Show alarm init
                renderAlarm(alarm);
            } catch (Exception ex) {
                Log.e("AlarmSoundingActivity", Log.getStackTraceString(ex));
            }
        }

        //Opened from the finish-snooze action
        if ("alarmSnoozeFinish".equals(getIntent().getAction())) {
            // Marked so that finish removes the snooze notification as well.
            clearNotification = true;
            Manager.cancelSnoozeAlarm(getApplicationContext(), alarm);
            // finish does not return here, so the rest of onCreate still runs; the timer started
            // by renderAlarm is stopped in onDestroy.
            finish();
        }

        // From Lollipop on, the circle is hidden and the button uses a ripple background; older
        // versions keep the circle for the press animation below.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            circle.setVisibility(View.GONE);
            btnCloseAlarmSnooze.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.button_ripple, null));
        } else {
            btnCloseAlarmSnooze.getResources().getDisplayMetrics();
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams((int) getResources().getDimension(R.dimen.widthButtonSounding), (int) getResources().getDimension(R.dimen.heightButtonSounding));
            layoutParams.setMargins(0, 0, 0, 0);
            btnCloseAlarmSnooze.setLayoutParams(layoutParams);
        }
        //btn onTouch: a press longer than one second closes the snooze
        btnCloseAlarmSnooze.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Measured from the original press to the current event, so a MOVE or UP event can
                // trigger the action; for example, a press at 5000 ms and a move at 6200 ms give
                // 1200.
                long duration = event.getEventTime() - event.getDownTime();
                if (duration > Constants.TIME_WAIT_TO_ACTION) {
                    clearNotification = true;
                    if (!isClose) {
                        // With a timer running, this only flags the cancel and cancels the snooze
                        // alarm; the screen closes on the next tick, up to a second later.
                        if (countDownTimer != null) {
                            isCancel = true;
                            Manager.cancelSnoozeAlarm(getApplicationContext(), alarm);
                        } else {
                            finish();
                        }
                    }
                }

                if (currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    //Animation
                    CircleAngleAnimation animation = new CircleAngleAnimation(circle, 360);
                    animation.setDuration(1000);
                    circle.setColor(Color.RED);
                    circle.startAnimation(animation);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        circle.clearAnimation();
                    }
                }

                // The event is not consumed, so the button's normal touch handling still runs.
                return false;
            }
        });

    }

    private void renderAlarm(Alarm alarm) {
        if (alarm != null) {
            Setting appSetting = AlarmApp.getAppSetting(this);
            if (appSetting != null) {
                clockFormat = appSetting.getClockFormat();
            }

            if (ClockFormat.twelve.equals(clockFormat)) {
                df = new SimpleDateFormat("hh:mm");
                Calendar calendarNow = Calendar.getInstance();
                if (calendarNow.get(Calendar.AM_PM) == Calendar.AM) {
                    ampm = getResources().getString(R.string.am);
                } else {
                    ampm = getResources().getString(R.string.pm);
                }

                SpannableStringBuilder cs = new SpannableStringBuilder(df.format(calendarNow.getTime()) + ampm);
                // "hh:mm" always yields five characters, so the span covers only the AM/PM suffix
                // and shrinks it to 35%; "07:42PM" gets the span from 5 to 7.
                cs.setSpan(new RelativeSizeSpan(0.35f), 5, 5 + ampm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                HourAlarmSnooze.setText(cs);
            } else {
                HourAlarmSnooze.setText(df.format(new Date()));
            }
            Calendar calendarNow = Calendar.getInstance();
            HourAlarmSnoozeSeconds.setText(String.format("%02d", calendarNow.get(Calendar.SECOND)));

            Calendar calendarSnooze = Calendar.getInstance();
            calendarSnooze.setTime(new Date(initTime));
            calendarSnooze.add(Calendar.MINUTE, alarm.getIntervalSnooze());

            // Snooze end minus now, for example initTime 10:00:00, interval 5 and now 10:02:30
            // give 150000 ms; a non-positive value makes CountDownTimer call onFinish straight
            // away.
            long diff = calendarSnooze.getTime().getTime() - calendarNow.getTime().getTime();

            countDownTimer = new CountDownTimer(diff, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (!isClose) {
                        if (isCancel) {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            finish();
                        }

                        Calendar calendarNow = Calendar.getInstance();
                        HourAlarmSnoozeSeconds.setText(String.format("%02d", calendarNow.get(Calendar.SECOND)));
                        if (ClockFormat.twelve.equals(clockFormat)) {
                            ampm = getResources().getString(calendarNow.get(Calendar.AM_PM) == Calendar.AM ? R.string.am : R.string.pm);
                            SpannableStringBuilder cs = new SpannableStringBuilder(df.format(calendarNow.getTime()) + ampm);
                            cs.setSpan(new RelativeSizeSpan(0.35f), 5, 5 + ampm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            HourAlarmSnooze.setText(cs);
                        } else {
                            HourAlarmSnooze.setText(df.format(calendarNow.getTime()));
                        }

                        Calendar calendarSnooze = Calendar.getInstance();
                        calendarSnooze.setTime(new Date(initTime));
                        calendarSnooze.add(Calendar.MINUTE, alarm.getIntervalSnooze());
                        // The remaining time is recomputed from the wall clock on each tick rather
                        // than taken from millisUntilFinished.
                        long diff = calendarSnooze.getTime().getTime() - calendarNow.getTime().getTime();

                        // Splits diff into hours, leftover minutes and leftover seconds; 150000 ms
                        // gives 0, 2 and 150 − 120 = 30, shown as "00:02:30".
                        TimeToAlarmRun.setText("" + String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(diff),
                                TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                                TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))));
                    }
                }

                // Closing here leaves clearNotification false, so the notification is not
                // cancelled.
                public void onFinish() {
                    finish();
                }
            };
            countDownTimer.start();
        }
    }

    @Override
    public void finish() {
        isClose = true;
        // Resets the app's screen state so it no longer reports the snooze screen as showing.
        AlarmApp.putScreenState(ScreenState.StateScreen.none, null, 0);
        if (clearNotification) {
            Notifier.cancelAlarmSnoozeNotification(getApplicationContext(), alarm);
        }
        // The timer is cancelled here only after a long-press cancel; other closing paths rely on
        // onDestroy to stop it.
        if (isCancel) {
            try {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            } catch (Exception ex) {
            }
            countDownTimer = null;
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        // A screen closed by the finish action or by the system takes its countdown with it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Pausing leaves the countdown running; it stops only through finish after a cancel or through
     * onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
