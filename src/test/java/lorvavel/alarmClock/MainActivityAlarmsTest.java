/*
 * Robolectric tests for the alarm list on the main screen. Alarms are created through the editor
 * helpers of CreateAlarmActivityTest (`editor`, `save`, `minute`, `idle`). Each test then checks
 * three things: the list's table rows, the stored alarm in AlarmSQLiteService, and the triggers
 * the shadow AlarmManager holds. Editing, deleting and toggling must all keep the database and the
 * scheduled trigger in step.
 */
package lorvavel.alarmClock;

import static lorvavel.alarmClock.CreateAlarmActivityTest.editor;
import static lorvavel.alarmClock.CreateAlarmActivityTest.idle;
import static lorvavel.alarmClock.CreateAlarmActivityTest.minute;
import static lorvavel.alarmClock.CreateAlarmActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvavel.clock.R;

import java.util.Calendar;
import java.util.List;

import lorvavel.AppState;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The alarm section of the main screen: its rows, their long-press menu and their on/off icon. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAlarmsTest {
    private Application app;
    /**
     * The real AlarmManager is kept so a trigger can be cancelled through it; `alarmManager` is
     * its shadow, used to inspect what is scheduled.
     */
    private AlarmManager manager;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager = shadowOf(manager);
    }

    /** Adds an alarm through the editor and returns its code. */
    private int add(Calendar at) {
        // Opens the editor in "new" mode and saves it at the given time. The code is taken from
        // the last alarm in `getAllAlarms`, so this relies on the newest alarm being listed last.
        save(editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new")), at);
        List<Alarm> alarms = new AlarmSQLiteService(app).getAllAlarms(app);
        return alarms.get(alarms.size() - 1).getCode();
    }

    private MainActivity list() {
        // The "section" extra opens the alarm section no matter which section was used last.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("section", "alarm")).setup().get();
    }

    private static View row(MainActivity main, int index) {
        // Rows are the direct children of the table, in display order.
        return ((TableLayout) main.findViewById(R.id.tblLayoutMain)).getChildAt(index);
    }

    /** Long-presses the row and picks the menu item (0 edit, 1 remove). */
    private static void menu(MainActivity main, int index, int item) {
        row(main, index).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes sure the latest dialog is the row's long-press menu and not an
        // older dialog.
        assertEquals("Alarm", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    private static String time(Calendar at) {
        // Formats as 24-hour HH:mm with zero padding, e.g. 7 h 5 min gives "07:05", matching how
        // the list shows times in its default 24-hour format.
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void rowAndLongPressEditOpenTheEditorOnTheAlarmAndSavingReschedulesIt() {
        int code = add(minute(0, 2));
        MainActivity main = list();
        // A plain tap on the row starts the editor in "edit" mode on that alarm's code.
        row(main, 0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("edit", edit.getStringExtra("modeScreen"));
        assertEquals(code, edit.getIntExtra("idAlarm", -1));

        // A fresh list, so the next started intent can only come from the long-press menu.
        main = list();
        menu(main, 0, 0);
        edit = shadowOf(main).getNextStartedActivity();
        assertEquals(code, edit.getIntExtra("idAlarm", -1));
        // The editor keeps the day the alarm was saved for, so the new time is a minute on that day.
        Calendar later = minute(0, 2);
        // Moves one minute forward, or back when the minute is 59, so the hour never rolls over:
        // 10:30 becomes 10:31, and 23:59 becomes 23:58 rather than 00:00 of the next day.
        later.add(Calendar.MINUTE, later.get(Calendar.MINUTE) < 59 ? 1 : -1);
        // `save` returns the intent the editor starts on saving, and that intent is used to build
        // the new list.
        main = Robolectric.buildActivity(MainActivity.class, save(editor(edit), later)).setup().get();

        assertEquals(time(later), ((TextView) row(main, 0).findViewById(R.id.textViewHourAlarm)).getText().toString());
        // Only one trigger remains, so saving the edit replaced the old trigger instead of adding
        // a second one.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(later.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmsDeletedFromTheLongPressMenuAndFromTheEditorAreGoneWithTheirTriggers() {
        int first = add(minute(0, 2));
        int second = add(minute(0, 3));
        MainActivity main = list();
        // Row 0 holds the first alarm, which is the one the null check below expects to be gone.
        menu(main, 0, 1);
        assertEquals(1, ((TableLayout) main.findViewById(R.id.tblLayoutMain)).getChildCount());
        assertNull(new AlarmSQLiteService(app).getAlarm(app, first));
        // The second alarm's trigger is untouched.
        assertEquals(1, alarmManager.getScheduledAlarms().size());

        // The editor is opened directly on the second alarm, without going through the list.
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class)
                .putExtra("modeScreen", "edit").putExtra("idAlarm", second));
        editor.findViewById(R.id.btnRemoveAlarm).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Removing finishes the editor and starts the main screen; the list is built from that
        // started intent.
        assertTrue(editor.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // With no alarms left, the empty-list label is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textNoAlarmSet).getVisibility());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void iconSwitchesTheAlarmOffAndOnAndItsTriggerFollows() {
        Calendar at = minute(0, 2);
        int code = add(at);
        MainActivity main = list();
        // Tapping the row's clock icon switches the alarm off and cancels its trigger.
        row(main, 0).findViewById(R.id.imgClock).performClick();

        assertFalse(new AlarmSQLiteService(app).getAlarm(app, code).isActive());
        assertNull(alarmManager.peekNextScheduledAlarm());
        row(main, 0).findViewById(R.id.imgClock).performClick();
        assertTrue(new AlarmSQLiteService(app).getAlarm(app, code).isActive());
        // Switching back on schedules again at the original saved time.
        assertEquals(at.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void startReschedulesAnAlarmWhoseTriggerIsMissing() {
        Calendar at = minute(1, 0);
        add(at);
        // as after a force stop, which clears the app's triggers
        manager.cancel(alarmManager.peekNextScheduledAlarm().operation);
        // Confirms nothing is scheduled before the list is built.
        assertNull(alarmManager.peekNextScheduledAlarm());

        // Only the side effect of building the list is needed; the activity itself is not used.
        list();
        assertEquals(at.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
