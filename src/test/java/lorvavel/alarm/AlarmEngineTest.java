/*
 * Robolectric tests that drive the alarm and timer engine from end to end. Each test resets the
 * app's statics, adds an alarm or timer through the app's own code, fires the trigger held by the
 * shadow AlarmManager and taps notification actions. It then checks the stored alarm, the next
 * trigger, the posted notifications and the AlarmRunner and AlarmApp flags. The helpers idle the
 * main looper after each delivery so posted work finishes before the checks.
 */
package lorvavel.alarm;

import lorvavel.AppState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lorvavel.Notifier.Notifier;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.AlarmLauncher;
import lorvavel.alarmClock.AlarmSnoozeActivity;
import lorvavel.alarmClock.AlarmSoundingActivity;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.entities.alarmType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmEngineTest {
    /**
     * Ids under which the sounding alarm and the timer notifications are posted, used to find
     * those notifications again.
     */
    private static final int SOUNDING = Constants.ID_NOTIFY_SOUNDING_Q;
    private static final int TIMER = Constants.ID_NOTIFY_TIMER;

    private Application app;
    private ShadowAlarmManager alarmManager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the app, so no static still points at the previous test's
        // application or database.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** An alarm at the current minute on the given days counted from today, as the editor builds it. */
    private static Alarm alarmNow(boolean weekly, int... daysFromToday) {
        Calendar now = minute(0);
        Alarm alarm = new Alarm();
        alarm.setName("Wake up");
        alarm.setActive(true);
        alarm.setRepeatWeekly(weekly);
        alarm.setIntervalSnooze(5);
        alarm.setAlarmType(alarmType.soundAndVibrate);
        // The current minute with seconds at 0, so by the time the test runs, that minute has
        // already begun.
        alarm.setTime(new Time(now.getTimeInMillis()));
        List<Integer> days = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        for (int day : daysFromToday) {
            Calendar date = minute(day);
            // Each day is stored both as a Calendar DAY_OF_WEEK, 1 for Sunday to 7 for Saturday,
            // and as its exact date.
            days.add(date.get(Calendar.DAY_OF_WEEK));
            dates.add(date.getTime());
        }
        alarm.putDaysOn(days);
        alarm.setListDates(dates);
        return alarm;
    }

    /** The current minute, so many days on. */
    private static Calendar minute(int daysOn) {
        Calendar calendar = Calendar.getInstance();
        // Zeroed before adding days, so at 10:15:42 minute(2) is 10:15:00 two days later, the
        // exact millisecond a trigger is compared with.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, daysOn);
        return calendar;
    }

    /** Delivers the trigger as the AlarmManager would when its time comes. */
    private void fire(ScheduledAlarm trigger) {
        alarmManager.fireAlarm(trigger);
        // Idling the main looper runs whatever the receiver posted before the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Alarm stored(int code) {
        // Reads afresh from the database, so the checks see what the engine wrote; null once the
        // alarm is removed.
        return new AlarmSQLiteService(app).getAlarm(app, code);
    }

    @Test
    public void addedAlarmIsStoredUnderItsCodeAndScheduledForItsNextDay() {
        // Today's minute has begun, so today's occurrence is past and the next is in two days.
        Alarm alarm = alarmNow(true, 0, 2);
        Manager.addAlarm(app, alarm, true);

        assertTrue(alarm.getCode() > 0);
        assertEquals("Wake up", stored(alarm.getCode()).getName());
        ScheduledAlarm trigger = alarmManager.peekNextScheduledAlarm();
        assertEquals(minute(2).getTimeInMillis(), trigger.getTriggerAtMs());
        // The request code is the alarm's code, so each alarm gets its own PendingIntent and
        // rescheduling or cancelling one leaves the others alone.
        assertEquals(alarm.getCode(), shadowOf(trigger.operation).getRequestCode());
        assertTrue(new Manager().hasAllAlarmActiveOperative(app, new AlarmSQLiteService(app).getAllAlarms(app)));

        // With no day chosen, a minute that has begun comes again tomorrow.
        Manager.addAlarm(app, alarmNow(false), true);
        // peek gives the earliest trigger, so tomorrow's new alarm now comes before the first one,
        // two days out.
        assertEquals(minute(1).getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void firedWeeklyAlarmSoundsOnScreenAndMovesToItsNextDay() {
        Alarm alarm = alarmNow(true, 0, 1);
        Manager.addAlarm(app, alarm, true);

        // The trigger is tomorrow's; the clock has not moved off today, so the checks below expect
        // the next occurrence to be tomorrow again.
        fire(alarmManager.peekNextScheduledAlarm());

        Notification sounding = notifications.getNotification(SOUNDING);
        assertNotNull(sounding);
        // The full-screen intent and the direct activity start both target the sounding screen.
        assertEquals("lorvavel.alarmClock.AlarmSoundingActivity",
                shadowOf(sounding.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("lorvavel.alarmClock.AlarmSoundingActivity", screen.getComponent().getClassName());
        // The alarm travels as JSON in the alarm extra; decoding it gives back the same code.
        assertEquals(alarm.getCode(), new Alarm().fromJson(screen.getStringExtra("alarm")).getCode());
        assertTrue(AlarmRunner.ringtoneRunning);

        assertTrue(stored(alarm.getCode()).isActive());
        // A weekly alarm stays on, and its stored time and its trigger both move to the next day.
        assertEquals(minute(1).getTimeInMillis(), stored(alarm.getCode()).getTime().getTime());
        assertEquals(minute(1).getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void firedOneShotAlarmIsSwitchedOffYetItsSnoozeSoundsUntilStopped() throws Exception {
        Alarm alarm = alarmNow(false, 0);
        Manager.addAlarm(app, alarm, true);
        fire(alarmManager.peekNextScheduledAlarm());

        assertFalse(stored(alarm.getCode()).isActive());
        assertNull(alarmManager.peekNextScheduledAlarm());
        // The sounding screen is built from the intent the engine started, so the snooze below can
        // be seen to finish it.
        AlarmSoundingActivity screen = Robolectric.buildActivity(AlarmSoundingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // Snooze from the sounding notification, the screen open: it closes, and the launcher
        // opens the snooze countdown; silent, snoozed, due in the alarm's 5 minutes.
        long before = System.currentTimeMillis();
        // In the sounding notification, index 1 is the snooze action and index 0, used at the end,
        // is the stop.
        tap(notifications.getNotification(SOUNDING).actions[1].actionIntent);
        assertTrue(screen.isFinishing());
        // AlarmLauncher is built only after the tap, so the screen it forwards to reflects the
        // state the snooze left.
        Intent reopened = shadowOf(Robolectric.buildActivity(AlarmLauncher.class).setup().get()).getNextStartedActivity();
        assertEquals(AlarmSnoozeActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(alarm.getCode(), new Alarm().fromJson(reopened.getStringExtra("alarm")).getCode());
        ScheduledAlarm snooze = alarmManager.peekNextScheduledAlarm();
        // before was taken ahead of the tap, so the snooze must fall between before plus 5 minutes
        // and now plus 5 minutes.
        assertTrue(snooze.getTriggerAtMs() >= before + 5 * 60 * 1000);
        assertTrue(snooze.getTriggerAtMs() <= System.currentTimeMillis() + 5 * 60 * 1000);
        assertFalse(AlarmRunner.ringtoneRunning);
        assertNull(notifications.getNotification(SOUNDING));
        // The snooze notification id adds the alarm's code, so each alarm's snooze notification
        // has its own id.
        assertNotNull(notifications.getNotification(Constants.ID_NOTIFY_SNOOZE + alarm.getCode()));

        // The snooze trigger is now the only one; firing it sounds the alarm again and takes away
        // the snooze notification.
        fire(alarmManager.peekNextScheduledAlarm());
        assertTrue(AlarmRunner.ringtoneRunning);
        assertNull(notifications.getNotification(Constants.ID_NOTIFY_SNOOZE + alarm.getCode()));

        // Stop (the mute action) silences it and leaves nothing behind.
        tap(notifications.getNotification(SOUNDING).actions[0].actionIntent);
        assertFalse(AlarmRunner.ringtoneRunning);
        assertNull(notifications.getNotification(SOUNDING));
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    @Test
    public void removedAlarmLosesItsTriggerAndALateTriggerDoesNothing() {
        Alarm alarm = alarmNow(true, 1);
        Manager.addAlarm(app, alarm, true);
        // Kept before removal, like a trigger the system had already begun to deliver.
        Intent late = shadowOf(alarmManager.peekNextScheduledAlarm().operation).getSavedIntent();

        Manager.removeAlarm(app, alarm.getCode());
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertNull(stored(alarm.getCode()));

        // Delivered straight to the receiver, since the AlarmManager no longer holds it; an alarm
        // that is no longer stored must produce no sound, screen or notification.
        new OtherReceiver().onReceive(app, late);
        assertNull(notifications.getNotification(SOUNDING));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AlarmRunner.ringtoneRunning);
    }

    @Test
    public void alarmWithoutTriggerIsSeenAndRestoredByTheService() {
        // Stored but never scheduled, as after a force stop cleared the triggers.
        Alarm alarm = alarmNow(true, 3);
        // putAlarm stores the JSON and returns the new code but schedules nothing.
        alarm.setCode(new AlarmSQLiteService(app).putAlarm(app, alarm.toJson()));
        // A second alarm scheduled the normal way, so exactly one of the two lacks a trigger.
        Manager.addAlarm(app, alarmNow(true, 2), true);
        List<Alarm> all = new AlarmSQLiteService(app).getAllAlarms(app);
        // all holds both alarms and is reused after the restart, so the second check looks at the
        // same two.
        assertFalse(new Manager().hasAllAlarmActiveOperative(app, all));

        // Started as the system would start the service: create, then one start command with flags
        // 0 and start id 1.
        Robolectric.buildService(AlarmService.class,
                new Intent(app, AlarmService.class).putExtra("actionService", "restartAlarms")).create().startCommand(0, 1);

        assertTrue(new Manager().hasAllAlarmActiveOperative(app, all));
        assertEquals(2, alarmManager.getScheduledAlarms().size());
    }

    @Test
    public void endedTimerSoundsAndOneMoreMinuteFromItsNotificationReschedulesIt() throws Exception {
        TimerData timer = new TimerData();
        timer.setCode(3);
        timer.setNameTimer("Tea");
        timer.setDataInit(new Date());
        // The field holds the end time, one minute from now, and not a duration.
        timer.setMilliseconds(System.currentTimeMillis() + 60000);
        timer.setTimerState(TimerState.running);
        TimersData timers = new TimersData();
        timers.getListTimerData().add(timer);
        // The timer list is stored before scheduling, so the timer can be found when its trigger
        // fires.
        AlarmApp.setTimersData(app, timers);
        new AlarmManagerService().putTimer(app, timer);

        fire(alarmManager.peekNextScheduledAlarm());
        assertEquals(TimerState.over, AlarmApp.getTimersData(app).getListTimerData().get(0).getTimerState());
        assertTrue(AlarmApp.isTimerSounding());

        long before = System.currentTimeMillis();
        tap(notifications.getNotification(TIMER).actions[1].actionIntent);
        TimerData extended = AlarmApp.getTimersData(app).getListTimerData().get(0);
        assertEquals(TimerState.running, extended.getTimerState());
        // The new end counts from the tap, at least before plus 60000, and the new trigger is set
        // exactly at it.
        assertTrue(extended.getMilliseconds() >= before + 60000);
        assertEquals(extended.getMilliseconds(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(AlarmApp.isTimerSounding());
        assertNull(notifications.getNotification(TIMER));
    }

    @Test
    public void soundingNotificationOfOlderAndroidVersionsStatesItsIntentsMutability() {
        // From Android 12 the system refuses a PendingIntent that does not, and nothing is posted.
        Alarm alarm = alarmNow(false, 1);
        alarm.setCode(7);
        // Posted directly, under ID_NOTIFY_SOUNDING and not the SOUNDING id the engine used above.
        Notifier.alarmSoundingNotification(app, alarm);
        Notification sounding = notifications.getNotification(Constants.ID_NOTIFY_SOUNDING);
        // Either flag is enough; the mask only checks that one of them is set.
        int mutability = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE;
        assertTrue((shadowOf(sounding.contentIntent).getFlags() & mutability) != 0);
        assertTrue((shadowOf(sounding.deleteIntent).getFlags() & mutability) != 0);
    }
}
