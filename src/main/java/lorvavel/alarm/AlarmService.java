/*
 * Starts only to reschedule every stored alarm, does that on the main thread through
 * Manager.fitAlarms, and stops itself straight away.
 */
package lorvavel.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity with actionService "restartAlarms" when the alarms' triggers could not
 * be checked: schedules every stored alarm again.
 */
public class AlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "restartAlarms".equals(intent.getStringExtra("actionService"))) {
            Manager.fitAlarms(getApplicationContext());
        }
        // stopSelf(startId) stops the service only if no later start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
