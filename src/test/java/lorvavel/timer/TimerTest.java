/*
 * Drives the timers page of MainActivity and TimerSoundingActivity under Robolectric, with shadows
 * of AlarmManager and NotificationManager so tests can read scheduled triggers and posted
 * notifications and fire or send them by hand. Timers are created through the bottom sheet, and
 * their state is read back from AlarmApp.getTimersData after each step. Real sleeps let the wall
 * clock reach a timer's end, while idle advances the main looper by 20 ms to run posted work.
 * endInTheBackground leaves the page, lets one-second timers end and fires every scheduled
 * trigger; soundingScreen then builds the sounding screen from the notification's full-screen
 * intent.
 */
package lorvavel.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.lorvavel.clock.R;

import java.time.Duration;
import java.util.List;

import lorvavel.AppState;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.MainActivity;
import lorvavel.cons.Constants;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * The id the timer notification is posted under; getNotification(TIMER) reads it back.
     */
    private static final int TIMER = Constants.ID_NOTIFY_TIMER;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // A person touches the screen: nothing holds focus, as on a phone.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void idle() {
        // Runs posted tasks, and delayed tasks that fall due within the 20 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static ActivityController<MainActivity> openTimers() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = controller.get().findViewById(R.id.navOptions);
        drawer.getMenu().performIdentifierAction(R.id.action_timer, 0);
        idle();
        return controller;
    }

    private static int sheet(MainActivity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_create_timer)).getState();
    }

    private static void click(View view) {
        // performClick would run the listener even on a hidden view, so a view that is not on
        // screen fails the test instead.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    private List<TimerData> stored() {
        return AlarmApp.getTimersData(app).getListTimerData();
    }

    /** The row of the page shown, laid out as on screen. */
    private static View row(MainActivity activity) {
        RecyclerView pages = activity.findViewById(R.id.listTimers);
        // The list is measured and laid out by hand into a 1000 by 1000 box so that it has created
        // the row shown; without this, getChildAt(0) could be null.
        pages.measure(0, 0);
        pages.layout(0, 0, 1000, 1000);
        return pages.getChildAt(0);
    }

    @Test
    public void addFromAPresetPauseResumeRenameAddAMinuteAndRemove() throws Exception {
        MainActivity activity = openTimers().get();
        // No timer yet: the sheet is open, and a timer of no length is not started.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity));
        click(activity.findViewById(R.id.btnStartTimer));
        assertTrue(stored().isEmpty());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity));

        TextView preset = activity.findViewById(R.id.textTimerDefault2);
        assertEquals("00:10:00", preset.getText().toString());
        click(preset);
        // Lets the pickers settle on the preset's value before start reads them.
        frame(activity);
        // Taken before the start click, so a running timer's end, now + 600000 ms for the preset's
        // ten minutes, must fall between before + 600000 and the time read after the click +
        // 600000.
        long before = System.currentTimeMillis();
        click(activity.findViewById(R.id.btnStartTimer));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity));
        TimerData timer = stored().get(0);
        assertEquals("Timer 1", timer.getNameTimer());
        assertEquals(TimerState.running, timer.getTimerState());
        assertTrue(timer.getMilliseconds() >= before + 600000 && timer.getMilliseconds() <= System.currentTimeMillis() + 600000);
        // The trigger is set at exactly the stored value, so for a running timer getMilliseconds
        // holds its end as a time of day in milliseconds.
        assertEquals(timer.getMilliseconds(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        View row = row(activity);
        assertEquals("Timer 1", ((TextView) row.findViewById(R.id.txtTimerName)).getText().toString());
        // The row shows 00:10:00, or 00:09:5x if a few milliseconds have already passed.
        assertTrue(((TextView) row.findViewById(R.id.textTimerTime)).getText().toString().matches("00:(10:00|09:5.)"));

        // Pause: no trigger while paused; resume: the end moves on by the pause.
        View play = activity.findViewById(R.id.btnPlayTimer);
        click(play);
        assertEquals(TimerState.paused, stored().get(0).getTimerState());
        // No trigger at all while paused, not one left at the old end.
        assertNull(alarms.peekNextScheduledAlarm());
        Thread.sleep(100);
        click(play);
        timer = stored().get(0);
        assertEquals(TimerState.running, timer.getTimerState());
        // After a 100 ms pause the end must be at least before + 600100, so the pause is added to
        // the end rather than counted against the timer.
        assertTrue(timer.getMilliseconds() >= before + 600100);
        assertEquals(timer.getMilliseconds(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Rename from the name; one more minute from the row.
        click(row.findViewById(R.id.txtTimerName));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the name field as its first child.
        EditText name = (EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        name.setText("Tea");
        click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Tea", stored().get(0).getNameTimer());
        // The end read after resuming; renaming must leave it unchanged, so the minute below is
        // added on top of it.
        long end = timer.getMilliseconds();
        click(row.findViewById(R.id.txtTimerMore));
        assertEquals(end + 60000, stored().get(0).getMilliseconds());
        // The extra minute moves both the stored end and the trigger.
        assertEquals(end + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Remove: nothing stored or scheduled, and the sheet opens for a new one.
        click(activity.findViewById(R.id.textRemoveTimer));
        assertTrue(stored().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
        // With the last timer gone, the sheet opens again as it does on a first visit.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity));
    }

    /** Adds a timer of one second from the sheet, as a person opening it with the add button. */
    private static void addOneSecond(MainActivity activity) {
        click(activity.findViewById(R.id.textAdd));
        ((NumberPicker) activity.findViewById(R.id.selectSeconds)).setValue(1);
        click(activity.findViewById(R.id.btnStartTimer));
    }

    /** Timers of one second started on the timers page, which is then left; they end in the background. */
    private List<TimerData> endInTheBackground(int count) throws Exception {
        ActivityController<MainActivity> main = openTimers();
        for (int i = 0; i < count; i++) {
            addOneSecond(main.get());
        }
        // Paused and stopped but not destroyed, so the timers end while the page is in the
        // background.
        main.pause().stop();
        // Just over the one-second length, so by the wall clock the timers have ended when their
        // triggers are fired.
        Thread.sleep(1100);
        for (ShadowAlarmManager.ScheduledAlarm trigger : alarms.getScheduledAlarms()) {
            // Shadow alarms never fire on their own; each scheduled one is fired here by hand.
            alarms.fireAlarm(trigger);
        }
        idle();
        return stored();
    }

    private TimerSoundingActivity soundingScreen() {
        // getSavedIntent gives the intent inside the notification's full-screen PendingIntent, so
        // the screen starts as the system would start it.
        Intent fullScreen = shadowOf(notifications.getNotification(TIMER).fullScreenIntent).getSavedIntent();
        TimerSoundingActivity screen = Robolectric.buildActivity(TimerSoundingActivity.class, fullScreen).setup().get();
        idle();
        return screen;
    }

    private static RecyclerView list(TimerSoundingActivity screen) {
        RecyclerView list = screen.findViewById(R.id.listCompletedTimers);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void timerEndingOnThePageSoundsUntilItsStopButton() throws Exception {
        MainActivity activity = openTimers().get();
        addOneSecond(activity);
        Thread.sleep(1100);
        idle();
        // No trigger was fired here: the page itself noticed the end while it was open.
        assertTrue(AlarmApp.isTimerSounding());
        ImageView button = activity.findViewById(R.id.btnPlayTimer);
        // getCreatedFromResId shows the button now carries the stop drawable.
        assertEquals(R.drawable.stop, shadowOf(button.getDrawable()).getCreatedFromResId());

        click(button);
        assertFalse(AlarmApp.isTimerSounding());
        // Stopping an ended timer removes it from storage.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void pausedTimerGetsItsMinuteOnTheTimeItHadLeftHoweverLongThePause() throws Exception {
        MainActivity activity = openTimers().get();
        addOneSecond(activity);
        // Paused at once, with about a second left.
        click(activity.findViewById(R.id.btnPlayTimer));
        // Looked up before the sleep, while the row is still the one laid out.
        View more = row(activity).findViewById(R.id.txtTimerMore);
        Thread.sleep(1100);
        click(more);
        TimerData timer = stored().get(0);
        assertEquals(TimerState.paused, timer.getTimerState());
        // left is end minus the pause moment, the time the timer had when paused. With about 995
        // ms left it becomes 60995 after the minute, however long the 1.1 s sleep ran, so the
        // range is just over 60000 up to 61000.
        long left = timer.getMilliseconds() - timer.getDataPaused().getTime();
        assertTrue(left + "", left > 60000 && left <= 61000);
    }

    @Test
    public void soundingScreenListsTheEndedTimerAndItsPlusOneMinuteRestartsIt() throws Exception {
        TimerData ended = endInTheBackground(1).get(0);
        assertEquals(TimerState.over, ended.getTimerState());
        assertTrue(AlarmApp.isTimerSounding());

        TimerSoundingActivity screen = soundingScreen();
        View row = list(screen).getChildAt(0);
        assertEquals("Timer 1", ((TextView) row.findViewById(R.id.txtTimerNameSounding)).getText().toString());
        // With a single ended timer there is no stop-all button; the next test shows it with two.
        assertEquals(View.GONE, screen.findViewById(R.id.btnStopAllTimers).getVisibility());

        long before = System.currentTimeMillis();
        click(row.findViewById(R.id.txtTimerMoreSounding));
        TimerData restarted = stored().get(0);
        assertEquals(TimerState.running, restarted.getTimerState());
        // The new end counts from now, at least before + 60000, not from the end that has passed.
        assertTrue(restarted.getMilliseconds() >= before + 60000);
        assertEquals(restarted.getMilliseconds(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(AlarmApp.isTimerSounding());
        assertNull(notifications.getNotification(TIMER));
        // Restarting the only ended timer stops the sound, removes the notification and closes the
        // screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundingScreenStopsAllEndedTimers() throws Exception {
        assertEquals(2, endInTheBackground(2).size());
        TimerSoundingActivity screen = soundingScreen();
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnStopAllTimers).getVisibility());

        click(screen.findViewById(R.id.btnStopAllTimers));
        assertTrue(stored().isEmpty());
        assertFalse(AlarmApp.isTimerSounding());
        assertNull(notifications.getNotification(TIMER));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationActionsCloseTheSoundingScreenAndUpdateTheTimersPage() throws Exception {
        endInTheBackground(1);
        TimerSoundingActivity screen = soundingScreen();
        // "+1:00": the timer runs again and the sounding screen closes.
        notifications.getNotification(TIMER).actions[1].actionIntent.send();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(TimerState.running, stored().get(0).getTimerState());

        // Back on the timers page its trigger goes off (now, not a minute on); the notification's stop empties the page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The restarted timer's trigger is fired at once instead of a minute later.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // Once the timer has ended again, the page hides its remove button.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textRemoveTimer).getVisibility());
        notifications.getNotification(TIMER).actions[0].actionIntent.send();
        idle();
        assertTrue(stored().isEmpty());
        assertFalse(AlarmApp.isTimerSounding());
        // No timer is left, so the page opens its sheet for a new one.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity));
    }

    /** A frame drawn after the pickers' scroll has run its course. */
    private static void frame(MainActivity activity) {
        // 400 ms of looper time lets the pickers' scroll run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View window = activity.getWindow().getDecorView();
        // A full draw pass into a throwaway bitmap, as a frame on screen would draw it; setup has
        // already laid out the window, so its size is not zero.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
