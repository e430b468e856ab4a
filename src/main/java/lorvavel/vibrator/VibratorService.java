/*
 * Starts and stops alarm vibration through the system Vibrator. vibrate loops a pattern with no
 * end of its own, so only a later stop ends it.
 */
package lorvavel.vibrator;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;

/**
 * Holds no state: every caller makes a new instance, and stop cancels whatever this app set
 * vibrating.
 */
public class VibratorService {

    /**
     * One second on, one second off.
     */
    private static final long[] ALARM_PATTERN = {0, 1000, 1000};

    /**
     * Repeats the pattern, or the alarm pattern when it is null, until stop. The alarm usage keeps
     * it vibrating in silent mode.
     */
    public void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // The first pattern entry is the wait before the first buzz, and repeat index 0 loops
            // back to it; a device without a vibrator is skipped.
            vibrator.vibrate(pattern != null ? pattern : ALARM_PATTERN, 0,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        }
    }

    public void stop(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
