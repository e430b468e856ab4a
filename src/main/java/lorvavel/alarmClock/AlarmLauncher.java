/*
 * Entry activity that sends the user to the screen matching the in-memory alarm state, then
 * finishes itself. A sounding state with an alarm opens AlarmSoundingActivity, a snooze state with
 * an alarm opens AlarmSnoozeActivity, and anything else opens MainActivity.
 */
package lorvavel.alarmClock;

import lorvavel.entities.ScreenState;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class AlarmLauncher extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getScreenState creates an empty state on first use, so the branch is chosen by getState
        // and getAlarm.
        if((AlarmApp.getScreenState() != null) &&
                (AlarmApp.getScreenState().getState().equals(ScreenState.StateScreen.sounding)) &&
                AlarmApp.getScreenState().getAlarm() != null){

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AlarmSoundingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Bundle extras = new Bundle();
            // The alarm is passed as JSON in the alarm extra, not as the shared object.
            extras.putString("alarm", AlarmApp.getScreenState().getAlarm().toJson());
            intent.putExtras(extras);    startActivity(intent);
            // Finishing keeps the launcher off the back stack, so Back from the target screen does
            // not return here.
            finish();
        }else if((AlarmApp.getScreenState() != null) &&
                (AlarmApp.getScreenState().getState().equals(ScreenState.StateScreen.snooze))
                && AlarmApp.getScreenState().getAlarm() != null){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AlarmSnoozeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Bundle extras = new Bundle();
            extras.putString("alarm", AlarmApp.getScreenState().getAlarm().toJson());
            // initTime keeps the recorded snooze start when one exists, for example a stored 1000
            // stays 1000; zero or less falls back to now, so the snooze screen counts from this
            // launch.
            long now = Calendar.getInstance().getTime().getTime();
            extras.putLong("initTime", AlarmApp.getScreenState().getInitSnoozeTime() > 0 ?
                    AlarmApp.getScreenState().getInitSnoozeTime() : now);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
