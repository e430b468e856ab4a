/*
 * Drives the alarm editor under Robolectric the way a person would. It picks the time, taps the
 * rows, answers their dialogs and presses Save, then reads the result from the alarm database, the
 * shadow alarm manager and the screen Save returns to. The static helpers editor, save, minute and
 * idle are shared. choose, press, toneDialog and loaded handle the dialogs, and stored asserts
 * there is exactly one saved alarm before returning it. The paid and unpaid tests differ only in
 * whether BillingStore owns the full product before MainActivity is set up. Each test's editor
 * options are compared through the single string options builds.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.lorvavel.clock.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lorvavel.AppState;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.stub.billing.BillingStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The alarm editor, as a person fills it in from the alarm section. */
@RunWith(RobolectricTestRunner.class)
public class CreateAlarmActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Flash, light sensor and accelerometer are reported as present, so the rows for those
        // options are offered.
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_SENSOR_LIGHT, PackageManager.FEATURE_SENSOR_ACCELEROMETER}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
    }

    /**
     * Runs everything due on the main looper, such as work a click or dialog button posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CreateAlarmActivity editor(Intent intent) {
        return Robolectric.buildActivity(CreateAlarmActivity.class, intent).setup().get();
    }

    private CreateAlarmActivity edit(int code) {
        return editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "edit").putExtra("idAlarm", code));
    }

    /** The time on the picker and Save; returns the screen Save goes back to. */
    static Intent save(CreateAlarmActivity editor, Calendar at) {
        TimePicker picker = editor.findViewById(R.id.timePickerAlarm);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        editor.findViewById(R.id.textSave).performClick();
        idle();
        // The intent Save starts, which the tests use to check where the editor returns.
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Taps the row, picks the choice at the position and accepts. */
    private static void choose(CreateAlarmActivity editor, int row, int position) {
        editor.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the list item at position, counted from 0 in the dialog's list, before the
        // positive button is pressed.
        dialog.getListView().setItemChecked(position, true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private Alarm stored() {
        List<Alarm> alarms = new AlarmSQLiteService(app).getAllAlarms(app);
        // Fails unless exactly one alarm is stored, so a save that adds a duplicate or overwrites
        // nothing shows up here.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** The minute so many days and hours from now. */
    static Calendar minute(int days, int hours) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, days);
        at.add(Calendar.HOUR_OF_DAY, hours);
        // Seconds and milliseconds are zeroed because the picker only sets hour and minute, which
        // keeps the expected trigger time exact.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    /**
     * Joins the options into one pipe-separated string so a whole alarm can be compared, and its
     * defaults read, in one assert.
     */
    private static String options(Alarm a) {
        return a.getName() + "|" + a.getAlarmType() + "|" + a.getSound().getVolume() + "|" + a.getIntervalSnooze()
                + "|" + a.getActionVolumeButton() + "|" + a.getDuration() + "|" + a.getSound().isIncreaseGraduallyVolume()
                + "|" + a.getCameraFlashFunctionality().getCameraFlashMode() + " " + a.getCameraFlashFunctionality().getWaitToSound()
                + "|" + a.getShakeDevice().isActiveShake() + " " + a.getShakeDevice().getActionButtonShake()
                + "|" + a.isSensorLight() + " " + a.getActionSensorLight() + " " + a.getCalibrateSensorLight()
                + "|" + a.isAlarmClockDigital();
    }

    @Test
    public void oneShotAlarmFromTheAddButtonIsListedAndScheduled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("section", "alarm")).setup().get();
        main.findViewById(R.id.textAdd).performClick();
        Intent editorIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("new", editorIntent.getStringExtra("modeScreen"));

        // Two hours ahead keeps the alarm in the future whatever the current minute.
        Calendar at = minute(0, 2);
        Intent back = save(editor(editorIntent), at);

        assertEquals("alarm", back.getStringExtra("section"));
        MainActivity list = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        TableLayout rows = list.findViewById(R.id.tblLayoutMain);
        assertEquals(1, rows.getChildCount());
        assertEquals(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)),
                ((TextView) rows.getChildAt(0).findViewById(R.id.textViewHourAlarm)).getText().toString());
        TextView days = rows.getChildAt(0).findViewById(R.id.textTypeAlarmRepeat);
        assertEquals("SMTWTFS", days.getText().toString());
        // the day it sounds on is the one in the alarm's colour
        int position = at.get(Calendar.DAY_OF_WEEK) - 1;
        ForegroundColorSpan[] spans = ((Spanned) days.getText()).getSpans(position, position + 1, ForegroundColorSpan.class);
        assertEquals(app.getColor(R.color.colorPrimary), spans[0].getForegroundColor());
        assertEquals(at.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(at.getTimeInMillis(), stored().getTime().getTime());
        assertFalse(stored().isRepeatWeekly());
    }

    @Test
    public void weeklyAlarmIsScheduledForTheNextChosenDay() {
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        Calendar next = minute(2, 0);
        Calendar later = minute(4, 0);
        ViewGroup week = editor.findViewById(R.id.linearWeek);
        // The day buttons are found by their tag, the Calendar DAY_OF_WEEK number; two and four
        // days ahead keep both chosen days in the future.
        View nextDay = week.findViewWithTag(next.get(Calendar.DAY_OF_WEEK));
        View laterDay = week.findViewWithTag(later.get(Calendar.DAY_OF_WEEK));
        // The later day is tapped first, so the expected text's order depends on the buttons'
        // order, not the taps'.
        laterDay.performClick();
        nextDay.performClick();
        editor.findViewById(R.id.checkRepeatWeek).performClick();
        TextView info = editor.findViewById(R.id.textInfoRepeatWeekly);
        assertEquals(View.VISIBLE, info.getVisibility());
        // the days are named in the order of their buttons, which run from the week's first day
        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US);
        Calendar first = week.indexOfChild(nextDay) < week.indexOfChild(laterDay) ? next : later;
        Calendar second = first == next ? later : next;
        assertEquals("Rings every week, days: " + day.format(first.getTime()) + " and " + day.format(second.getTime()),
                info.getText().toString());

        // Saved at the earlier chosen day's time of day, so the first trigger is two days ahead.
        save(editor, next);

        Alarm alarm = stored();
        assertTrue(alarm.isRepeatWeekly());
        assertEquals(2, alarm.getWeek().getDaysOn().size());
        assertEquals(next.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void weeklyAlarmWithNoDayChosenSoundsOnTheNextOccurrenceOfItsTime() {
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        editor.findViewById(R.id.checkRepeatWeek).performClick();
        // the current minute counts as passed
        Calendar at = minute(0, 0);
        save(editor, at);

        at.add(Calendar.DATE, 1);
        Alarm alarm = stored();
        assertTrue(alarm.isRepeatWeekly());
        // The only day turned on is tomorrow's, and the editor's matching day button is checked.
        assertEquals(List.of(at.get(Calendar.DAY_OF_WEEK)), alarm.getWeek().getDaysOn());
        assertTrue(((CompoundButton) editor.findViewById(R.id.linearWeek).findViewWithTag(at.get(Calendar.DAY_OF_WEEK))).isChecked());
        assertEquals(at.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void unpaidEditorKeepsTheFullVersionOptionsAtTheirDefaultsAndSavesTheOthers() {
        // IS_PRO is read only after MainActivity has been set up; no BillingStore ownership is set
        // before it here.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Constants.IS_PRO);
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        for (int row : new int[]{R.id.linearSnooze, R.id.linearAlarmDuration, R.id.switchLight, R.id.switchShake,
                R.id.switchIncrementalVolume, R.id.linearAlarmCameraFlash}) {
            // Each full-version row is disabled, so the defaults in the expected string come from
            // the editor, not from taps.
            assertFalse(editor.findViewById(row).isEnabled());
        }

        // a name over the editor's limit of 25 is cut to it
        editor.findViewById(R.id.linearNameAlarm).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idles before the focused field is read, so getCurrentFocus returns the name input.
        idle();
        ((EditText) name.getCurrentFocus()).setText("Wake up for the early train!");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        choose(editor, R.id.linearTypeAlarm, 2);
        choose(editor, R.id.linearBtnVol, 2);
        ((SeekBar) editor.findViewById(R.id.seekBarAlarmVolume)).setProgress(3);
        editor.findViewById(R.id.checkSelecttimePickerMode).performClick();
        save(editor, minute(1, 0));

        Alarm alarm = stored();
        // The name keeps its first 25 characters ("Wake up for the early tra"), seek bar progress
        // 3 is stored as volume 4, and the disabled options keep their defaults.
        assertEquals("Wake up for the early tra|soundAndVibrate|4|2|snooze|2|false|off 3|false muted|false muted 93|false", options(alarm));
        // Opening the saved alarm in edit mode and saving unchanged must leave every option as it
        // was.
        save(edit(alarm.getCode()), minute(1, 0));
        assertEquals(options(alarm), options(stored()));
    }

    @Test
    public void paidEditorSavesEveryOptionAndShowsItAgainOnEdit() {
        // Marks the full product as owned before MainActivity is set up; IS_PRO is true
        // afterwards.
        BillingStore.setOwnedForTest(Constants.INAPP_FULL01_ID);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Constants.IS_PRO);
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        choose(editor, R.id.linearTypeAlarm, 1);
        choose(editor, R.id.linearSnooze, 4);
        choose(editor, R.id.linearAlarmDuration, 6);
        // Each switch is clicked once and each snooze choice after its switch; per the expected
        // string, calibration progress 9 is stored as 30.
        editor.findViewById(R.id.switchIncrementalVolume).performClick();
        editor.findViewById(R.id.switchShake).performClick();
        editor.findViewById(R.id.shakeSnooze).performClick();
        editor.findViewById(R.id.switchLight).performClick();
        editor.findViewById(R.id.lightSnooze).performClick();
        ((SeekBar) editor.findViewById(R.id.seekBarCalibrateLight)).setProgress(9);

        editor.findViewById(R.id.linearAlarmCameraFlash).performClick();
        AlertDialog flash = (AlertDialog) ShadowDialog.getLatestDialog();
        flash.findViewById(R.id.cameraFlashFlasing).performClick();
        ((RadioGroup) flash.findViewById(R.id.cameraFlashRadioGroupWait)).check(20);
        flash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(editor, minute(1, 0));

        Alarm alarm = stored();
        // Compared with the unpaid test, the volume stays at 6 because its seek bar is left alone.
        // The last field is true here, where checkSelecttimePickerMode is never clicked, and false
        // in the unpaid test, where it is.
        assertEquals("Alarm|vibrate|6|10|none|10|true|flashing 20|true snooze|true snooze 30|true", options(alarm));
        CreateAlarmActivity again = edit(alarm.getCode());
        // the editor looks for the flash a moment after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The reopened editor must show the same flash choice text as the editor that created the
        // alarm.
        assertEquals(((TextView) editor.findViewById(R.id.textAlarmCameraFlashSelected)).getText(),
                ((TextView) again.findViewById(R.id.textAlarmCameraFlashSelected)).getText());
        save(again, minute(1, 0));
        assertEquals(options(alarm), options(stored()));
    }

    /** Opens the tone dialog and waits for its list, which loads on a worker thread. */
    private static AlertDialog toneDialog(CreateAlarmActivity editor) throws InterruptedException {
        editor.findViewById(R.id.linearAlarmTone).performClick();
        return loaded((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static AlertDialog loaded(AlertDialog dialog) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s in all, idling each time so results posted
        // back from the worker run. It returns the dialog even if the loader is still showing.
        for (int i = 0; i < 500 && dialog.findViewById(R.id.progress_loader).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        return dialog;
    }

    /** Presses a dialog's button as a person does: only when it is shown. */
    private static void press(AlertDialog dialog, int button) {
        // A hidden button could still be clicked in code, so the test first fails if it isn't
        // shown.
        assertTrue(dialog.getButton(button).isShown());
        dialog.getButton(button).performClick();
        idle();
    }

    private static RadioButton tone(AlertDialog dialog, int group, String title) {
        RadioGroup tones = dialog.findViewById(group);
        for (int i = 0; i < tones.getChildCount(); i++) {
            if (title.equals(((RadioButton) tones.getChildAt(i)).getText().toString())) {
                return (RadioButton) tones.getChildAt(i);
            }
        }
        // Null when no radio button in the group has that title.
        return null;
    }

    @Test
    public void toneChosenInTheDialogIsSavedWithTheAlarm() throws Exception {
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        AlertDialog dialog = toneDialog(editor);
        tone(dialog, R.id.radioGroupListRingtones, "Tone B").performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tone B", ((TextView) editor.findViewById(R.id.textAlarmToneSelected)).getText().toString());
        save(editor, minute(1, 0));

        assertEquals("android.resource://com.lorvavel.clock/raw/default_tone_b", stored().getRingotoneData().getUri().toString());
    }

    @Test
    public void userToneAddedFromAFileIsListedAsOwnAndItsRemovalSendsItsAlarmsBackToTheDefault() throws Exception {
        CreateAlarmActivity editor = editor(new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new"));
        toneDialog(editor).findViewById(R.id.btnAddNewTone).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The grant is delivered by calling the result callback directly, with request code 1 and
        // PERMISSION_GRANTED.
        editor.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("audio/*", picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        File file = temp.newFile("Birdsong.ogg");
        // A real tone file from the app's raw resources is copied in, so the editor has playable
        // audio to import.
        Files.copy(Paths.get("src/main/res/raw/default_tone_a.ogg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // After the file is received, the latest dialog is the tone dialog, shown again and waited
        // on until its list has loaded.
        AlertDialog dialog = loaded((AlertDialog) ShadowDialog.getLatestDialog());
        RadioButton own = tone(dialog, R.id.radioGroupListMyRingtones, "Birdsong");
        assertTrue(own.isChecked());
        // The import is stored in the app's external files directory under the title without the
        // .ogg extension.
        File copy = new File(app.getExternalFilesDir(null), "Birdsong");
        assertTrue(copy.exists());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        save(editor, minute(1, 0));
        // The saved URI is the copy's absolute path, not the file URI the picker returned.
        assertEquals(copy.getAbsolutePath(), stored().getRingotoneData().getUri().toString());

        CreateAlarmActivity again = edit(stored().getCode());
        dialog = toneDialog(again);
        assertTrue(tone(dialog, R.id.radioGroupListMyRingtones, "Birdsong").isChecked());
        // The neutral button removes the checked own tone. Only the app's copy is deleted; the
        // picked file stays, and the alarm using it falls back to "Default tone".
        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertFalse(copy.exists());
        assertTrue(file.exists());
        assertEquals("Default tone", stored().getRingotoneData().getTitle());
    }
}
