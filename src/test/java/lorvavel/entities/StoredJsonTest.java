/*
 * Checks that a ringtone, a list of timers and a stopwatch each survive a toJson then fromJson
 * round trip, both in the fields that were set and in the ones left unset, which must come back
 * null or empty rather than filled with a default.
 */
package lorvavel.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.util.Date;

import lorvavel.stopwatch.ModeStopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The values the app keeps in its preferences as JSON come back whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoredJsonTest {

    @Test
    public void timerToneTimersAndStopwatchComeBackFromTheirJson() {
        RingotoneData tone = new RingotoneData();
        tone.setUri(Uri.parse("content://media/internal/audio/media/3"));
        tone.setTitle("Chime");
        // The result of fromJson is what the test keeps, called on a fresh instance, so the check
        // holds whether fromJson fills its receiver or returns a new object.
        tone = new RingotoneData().fromJson(tone.toJson());
        assertEquals(Uri.parse("content://media/internal/audio/media/3"), tone.getUri());

        TimerData timer = new TimerData();
        timer.setDataInit(new Date(1700000000000L));
        timer.setTimerState(TimerState.paused);
        TimersData timers = new TimersData();
        timers.getListTimerData().add(timer);
        // The timer is read back through the TimersData list, so the list and the element type
        // inside it are both restored.
        timer = new TimersData().fromJson(timers.toJson()).getListTimerData().get(0);
        assertEquals(new Date(1700000000000L), timer.getDataInit());
        // dataPaused was never set, so it must stay null after the round trip rather than turning
        // into some default date.
        assertNull(timer.getDataPaused());

        CurrentStopwatch stopwatch = new CurrentStopwatch();
        stopwatch.setModeStopwatch(ModeStopwatch.pause);
        stopwatch = new CurrentStopwatch().fromJson(stopwatch.toJson());
        assertEquals(ModeStopwatch.pause, stopwatch.getModeStopwatch());
        // dataInit was never set on the stopwatch either.
        assertNull(stopwatch.getDataInit());
        // Readers iterate the laps without a null check.
        assertTrue(stopwatch.getLapList().isEmpty());
    }
}
