/*
 * Drives the stopwatch page of MainActivity under Robolectric by opening it from the navigation
 * drawer and clicking its buttons. After every click the main looper is advanced by one
 * millisecond so that work the page has posted runs before anything is asserted. Real Thread.sleep
 * calls let the wall clock move, because the stopwatch's tick reads the time of day while the
 * looper's own clock only moves through tick. The second test reads what AlarmApp has saved after
 * the activity is destroyed, then checks that a newly built MainActivity picks it up.
 */
package lorvavel.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorvavel.clock.R;

import java.time.Duration;

import lorvavel.AppState;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.MainActivity;
import lorvavel.entities.CurrentStopwatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    /**
     * The Robolectric application, used to read back what AlarmApp has saved.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs first, so each test starts from AppState's reset state whatever order the tests run
        // in.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // Robolectric's network clock stands still: no network time, so no clock-change correction.
        ShadowSystemClock.setNetworkTimeAvailable(false);
        // Sets AlarmApp's time difference for this app to 0 before any activity is built.
        AlarmApp.setTimeDifference(app, 0);
    }

    private static ActivityController<MainActivity> openStopwatch() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = controller.get().findViewById(R.id.navOptions);
        // Selects the stopwatch item the way a tap on the drawer would; the tick after it runs any
        // page switch that was posted.
        drawer.getMenu().performIdentifierAction(R.id.action_stopwatch, 0);
        tick();
        return controller;
    }

    /** The stopwatch's next tick, which reads the time of day. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static void click(MainActivity activity, int id) {
        // performClick runs the listener at once; the tick that follows runs anything the listener
        // posted, so later assertions see the updated views.
        activity.findViewById(id).performClick();
        tick();
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id does not belong to a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startLapPauseShareResumeAndReset() throws Exception {
        MainActivity activity = openStopwatch().get();
        click(activity, R.id.btnPlayStopwatch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textLapStopwatch).getVisibility());
        // The keep-screen-on flag is tested by masking the window's flags, since other flags may
        // be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Real time, not looper time, so the stopwatch has about 30 ms to count before the first
        // lap.
        Thread.sleep(30);
        tick();
        click(activity, R.id.textLapStopwatch);
        Thread.sleep(60);
        tick();
        click(activity, R.id.textLapStopwatch);

        // As the window lays them out: both rows shown, newest first.
        RecyclerView laps = activity.findViewById(R.id.listviewLap);
        // getChildCount counts rows that are laid out, not adapter items, so this also checks that
        // both laps fit on screen.
        assertEquals(2, laps.getChildCount());
        View newest = laps.getChildAt(0), first = laps.getChildAt(1);
        for (View row : new View[]{newest, first}) {
            assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() < laps.getHeight());
        }
        assertEquals("Lap 2", text(newest, R.id.textNumberLap));
        assertEquals("Lap 1", text(first, R.id.textNumberLap));
        // Lap 1 begins at zero, so its lap time equals the running total; lap 2's total also holds
        // lap 1's time, so the two differ.
        assertEquals(text(first, R.id.textTimeLap), text(first, R.id.textAllTimeLap));
        assertNotEquals(text(newest, R.id.textTimeLap), text(newest, R.id.textAllTimeLap));

        // Pause: the time stands, share replaces lap.
        click(activity, R.id.btnPlayStopwatch);
        // Read as a String, so the comparison below is on the text itself.
        CharSequence paused = ((TextView) activity.findViewById(R.id.textViewTime)).getText().toString();
        Thread.sleep(20);
        tick();
        // After 20 ms of real time and a tick, a paused stopwatch must still show the same text.
        assertEquals(paused, ((TextView) activity.findViewById(R.id.textViewTime)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.textLapStopwatch).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        click(activity, R.id.textShareStopWatch);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message. It holds a third lap beyond the two rows
        // shown, and each shown row's lap time appears after two spaces.
        assertTrue(body, body.contains("Lap 3:") && body.contains("Lap 2:  " + text(newest, R.id.textTimeLap))
                && body.contains("Lap 1:  " + text(first, R.id.textTimeLap)));

        click(activity, R.id.btnPlayStopwatch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textLapStopwatch).getVisibility());
        click(activity, R.id.textResetStopwatch);
        // laps is the same RecyclerView captured before the pause, so a count of 0 shows that
        // reset emptied the list the page already has.
        assertEquals(0, laps.getAdapter().getItemCount());
        assertEquals("0 00", ((TextView) activity.findViewById(R.id.textViewTime)).getText().toString());
        // INVISIBLE rather than GONE, so the hidden reset button still takes up its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textResetStopwatch).getVisibility());
    }

    @Test
    public void resumedTimeLeavesOutThePauseAndARunningStopwatchIsRestoredOnReopening() throws Exception {
        ActivityController<MainActivity> controller = openStopwatch();
        MainActivity activity = controller.get();
        // Taken before the play click, so ran covers at least as long as the app counted before
        // the pause.
        long start = System.currentTimeMillis();
        click(activity, R.id.btnPlayStopwatch);
        Thread.sleep(50);
        tick();
        click(activity, R.id.textLapStopwatch);
        click(activity, R.id.btnPlayStopwatch);
        // Measured after the pause click, so ran is an upper bound on the first running stretch.
        long ran = System.currentTimeMillis() - start;
        // The 300 ms pause must be left out of the saved time.
        Thread.sleep(300);
        // Taken before the resume click, so the app's resume moment is no earlier. For example,
        // with ran = 55 and 25 ms between resumed and the line computing total, total is 80 ms; a
        // stopwatch that counted the pause would save about 380 ms and fail.
        long resumed = System.currentTimeMillis();
        click(activity, R.id.btnPlayStopwatch);
        Thread.sleep(20);
        tick();
        // Pausing, stopping and destroying runs the activity's leaving path before the saved value
        // is read.
        controller.pause().stop().destroy();
        long total = ran + System.currentTimeMillis() - resumed;

        CurrentStopwatch saved = new CurrentStopwatch().fromJson(AlarmApp.getStopwatch(app));
        assertEquals(ModeStopwatch.run, saved.getModeStopwatch());
        // Only an upper bound is asserted, since the test cannot see the exact moments the app
        // read the clock.
        assertTrue(saved.getMilliseconds() + " of " + total, saved.getMilliseconds() <= total);
        assertEquals(1, saved.getLapList().size());

        // A new screen carries on from the saved start.
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class).setup();
        tick();
        activity = reopened.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutStopwatch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textLapStopwatch).getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.listviewLap)).getAdapter().getItemCount());

        // Reset: nothing is kept for the next screen.
        click(activity, R.id.textResetStopwatch);
        // Paused and stopped but not destroyed; the empty saved value below comes from the reset
        // alone.
        reopened.pause().stop();
        assertEquals("", AlarmApp.getStopwatch(app));
    }
}
