/*
 * Robolectric tests for SettingActivity. Each test changes a setting through the screen's views
 * and dialogs. It then checks where the setting takes effect: the alarm list, the alarm editor,
 * the theme, the timer section, or the stored value read through AlarmApp. The helpers wrap the
 * steps every test repeats. `click` insists the view is on screen and idles the looper afterwards;
 * `choose` answers the latest single-choice dialog; `loaded` waits for a list filled by a worker
 * thread. Activities are built fresh after a change, so each screen reads the new value when it is
 * created.
 */
package lorvavel.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lorvavel.clock.R;

import java.io.File;
import java.nio.file.Files;
import java.sql.Time;
import java.util.Calendar;
import java.util.Collections;

import lorvavel.AppState;
import lorvavel.alarm.DataService;
import lorvavel.alarm.Manager;
import lorvavel.entities.Alarm;
import lorvavel.entities.RingotoneData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * `isShown` also checks every ancestor, so a click on a view hidden inside a collapsed or GONE
     * parent fails instead of silently firing.
     */
    private static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /**
     * The cast expects the AppCompat dialog, so it fails if the latest dialog is a framework one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an item of the open single-choice dialog and accepts. */
    private static void choose(int item) {
        AlertDialog dialog = dialog();
        // The view argument is null and the position doubles as the id; this checks the item the
        // same way a tap would, and only then is the choice accepted.
        dialog.getListView().performItemClick(null, item, item);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The position of the day letter drawn in the active alarm's day colour. */
    private int dayOn(TextView days) {
        Spanned spanned = (Spanned) days.getText();
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == app.getColor(R.color.colorPrimary)) {
                return spanned.getSpanStart(span);
            }
        }
        return -1;
    }

    @Test
    public void twelveHoursAndMondayFirstShowInTheAlarmList() {
        Alarm alarm = new Alarm();
        alarm.setName("Work");
        alarm.setActive(true);
        alarm.setRepeatWeekly(true);
        // Today at 19:45, so both the 24-hour and 12-hour renderings can be checked.
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 19);
        evening.set(Calendar.MINUTE, 45);
        alarm.setTime(new Time(evening.getTimeInMillis()));
        alarm.putDaysOn(Collections.singletonList(Calendar.MONDAY));
        Manager.addAlarm(app, alarm, true);

        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default format is 24-hour.
        assertEquals("19:45", text(list, R.id.textViewHourAlarm));
        TextView days = list.findViewById(R.id.textTypeAlarmRepeat);
        // By default the week starts on Sunday, so Monday is the second letter.
        assertEquals("SMTWTFS", days.getText().toString());
        assertEquals(1, dayOn(days));

        SettingActivity settings = settings();
        click(settings.findViewById(R.id.clock12h));
        // The 12-hour info text appears in the view with this id.
        assertEquals(app.getString(R.string.settingFormatClock12Info), text(settings, R.id.textLightSensibilityInfo));
        click(settings.findViewById(R.id.linearStartWeek));
        // Item 2 of the start-of-week dialog is the one labelled Monday.
        choose(2);
        assertEquals("Monday", text(settings, R.id.textStartWeekValue));

        list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 12-hour format keeps the zero padding and puts the suffix with no space: 19:45 becomes
        // "07:45PM".
        assertEquals("07:45PM", text(list, R.id.textViewHourAlarm));
        days = list.findViewById(R.id.textTypeAlarmRepeat);
        // With Monday first, the active day moves to position 0.
        assertEquals("MTWTFSS", days.getText().toString());
        assertEquals(0, dayOn(days));
    }

    @Test
    public void pickerStyleAndItsSelectorReachTheAlarmEditor() {
        Intent newAlarm = new Intent(app, CreateAlarmActivity.class).putExtra("modeScreen", "new");
        CheckBox spinner = Robolectric.buildActivity(CreateAlarmActivity.class, newAlarm).setup().get()
                .findViewById(R.id.checkSelecttimePickerMode);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // With default settings, the editor shows the picker-style checkbox and it is checked.
        assertTrue(spinner.isChecked());

        SettingActivity settings = settings();
        // Chooses the analog default style and hides the selector, and each click is checked
        // against its info text.
        click(settings.findViewById(R.id.settingDefaultStyleClockAnalogical));
        click(settings.findViewById(R.id.selectorStyleClockHide));
        assertTrue(text(settings, R.id.textStyleClockInfo).endsWith("Analog"));
        assertEquals(app.getString(R.string.selectorStyleClockShowInfoHide), text(settings, R.id.textSelectorStyleVisibilityInfo));

        spinner = Robolectric.buildActivity(CreateAlarmActivity.class, newAlarm).setup().get()
                .findViewById(R.id.checkSelecttimePickerMode);
        // Once hidden, the checkbox is GONE and also unchecked in a newly built editor.
        assertEquals(View.GONE, spinner.getVisibility());
        assertFalse(spinner.isChecked());
    }

    @Test
    public void chosenThemeIsAppliedByMainActivity() {
        SettingActivity settings = settings();
        click(settings.findViewById(R.id.linearTheme));
        // Item 1 of the theme dialog is the one labelled "Smart".
        choose(1);
        assertEquals("Smart", text(settings, R.id.textThemeValue));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        // Resolving colorPrimary through the activity's theme gives the colour int in `data`,
        // which shows the chosen theme was applied on creation.
        main.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.colorSmartPrimary), primary.data);
    }

    @Test
    public void timerToneAndVolumeAreKeptAndPreviewed() throws Exception {
        // Robolectric's media player plays only what it is told about: the app's own tones.
        for (String tone : new String[]{"default_tone", "default_tone_a", "default_tone_b", "default_tone_c", "default_tone_d"}) {
            // Registers each bundled raw tone with a 3000 ms duration and no preparation delay, so
            // previews prepare and play instead of failing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + tone)),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        SettingActivity settings = settings();
        click(settings.findViewById(R.id.linearTimerTone));
        AlertDialog tones = dialog();
        // The tone list is filled off the main thread, so it is read only after `loaded` returns.
        RadioGroup list = loaded(tones, R.id.radioGroupListRingtones);
        RadioButton last = (RadioButton) list.getChildAt(list.getChildCount() - 1);
        click(last);
        click(tones.getButton(DialogInterface.BUTTON_POSITIVE));
        // Each radio button carries its RingotoneData as its tag, which gives the expected title
        // and URI.
        RingotoneData chosen = (RingotoneData) last.getTag();
        assertEquals(chosen.getTitle(), text(settings, R.id.textTimerToneSelected));
        assertEquals(chosen.getUri(), AlarmApp.getTimerTone(app).getUri());

        // A drag of the volume bar keeps its value, one past the bar's position, and plays the tone at it.
        SeekBar volume = settings.findViewById(R.id.seekBarTimerVolume);
        // `setProgress` alone reports a change that was not made by the user; calling the start
        // and stop callbacks around it runs the same path as a real drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        volume.setProgress(3);
        drag.onStopTrackingTouch(volume);
        // Position 3 is stored as 4, and the alarm stream is set to the same 4 for the preview.
        assertEquals(4, AlarmApp.getTimerVolume(app));
        assertEquals(4, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** The tone list of the selector, once its worker thread has loaded it. */
    private static RadioGroup loaded(AlertDialog tones, int group) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each time
        // so results posted by the worker are applied. The list is returned even if it is still
        // empty, so the caller's assertion reports the failure.
        RadioGroup list = tones.findViewById(group);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return list;
    }

    @Test
    public void userToneAddedFromTheSelectorCanBeTheTimerToneAndBeRemoved() throws Exception {
        SettingActivity settings = settings();
        click(settings.findViewById(R.id.linearTimerTone));
        loaded(dialog(), R.id.radioGroupListRingtones);
        click(dialog().findViewById(R.id.btnAddNewTone));
        // From Android 13 audio is read under READ_MEDIA_AUDIO; the storage permission is never granted there.
        PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        // The permission is granted first so the app's own check passes, then the result is
        // delivered by hand because Robolectric does not answer requests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker is a chooser wrapping a GET_CONTENT intent for any audio type.
        Intent picker = shadowOf(settings).getNextStartedActivity();
        Intent audio = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, audio.getAction());
        assertEquals("audio/*", audio.getType());

        File file = new File(app.getCacheDir(), "Birdsong.ogg");
        // A three-byte file, whose length is checked on the copy later.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Hands the picked file's URI back as the result of the picker intent.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The selector dialog is read again after the pick, and the new tone in the user list is
        // checked.
        AlertDialog tones = dialog();
        RadioGroup mine = loaded(tones, R.id.radioGroupListMyRingtones);
        RadioButton added = mine.findViewById(mine.getCheckedRadioButtonId());
        assertEquals("Birdsong", added.getText().toString());
        click(tones.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Birdsong", text(settings, R.id.textTimerToneSelected));
        // The tone is copied into the external files directory under its title without the
        // extension, and the copy's 3-byte length shows its content came along.
        File copy = new File(app.getExternalFilesDir(null), "Birdsong");
        assertEquals(Uri.parse(copy.getAbsolutePath()), AlarmApp.getTimerTone(app).getUri());
        assertEquals(3, copy.length());

        // Removed from the selector: gone from the list and the store, the default tone checked.
        click(settings.findViewById(R.id.linearTimerTone));
        tones = dialog();
        mine = loaded(tones, R.id.radioGroupListMyRingtones);
        // The neutral button removes the checked user tone.
        click(tones.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(View.GONE, mine.getChildAt(0).getVisibility());
        // After removal, the checked id in the built-in list is 0, the default tone's button.
        assertEquals(0, ((RadioGroup) tones.findViewById(R.id.radioGroupListRingtones)).getCheckedRadioButtonId());
        // The removed tone is also gone from the stored custom tones.
        assertTrue(new DataService(app).getCustomRingTone().isEmpty());
    }

    @Test
    public void timerPresetIsOfferedByTheAddTimerSheet() {
        SettingActivity settings = settings();
        // The first preset starts at two minutes.
        assertEquals("00:02:00", text(settings, R.id.preSetTimer1));
        click(settings.findViewById(R.id.preSetTimer1));
        AlertDialog picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.selectHoursSetting)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.selectMinutesSetting)).setValue(5);
        // One hour and five minutes from the two pickers are saved as "01:05:00".
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("01:05:00", text(settings, R.id.preSetTimer1));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navOptions)).getMenu().performIdentifierAction(R.id.action_timer, 0);
        // The timer section shows the changed first preset, and the second preset keeps its
        // default.
        assertEquals("01:05:00", text(main, R.id.textTimerDefault1));
        assertEquals("00:10:00", text(main, R.id.textTimerDefault2));
    }

    @Test
    public void resetAsksFirstThenRestoresTheDefaults() {
        SettingActivity settings = settings();
        click(settings.findViewById(R.id.clock12h));
        click(settings.findViewById(R.id.linearTheme));
        choose(1);

        click(settings.findViewById(R.id.btnResetSetting));
        // Cancelling keeps both the 12-hour clock and the Smart theme.
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(AlarmApp.isClock24H(app));
        assertEquals("Smart", text(settings, R.id.textThemeValue));

        click(settings.findViewById(R.id.btnResetSetting));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting restores the 24-hour clock and its radio button, the default theme and the
        // default week start.
        assertTrue(AlarmApp.isClock24H(app));
        assertEquals(R.id.clock24h, ((RadioGroup) settings.findViewById(R.id.clockFormatRd)).getCheckedRadioButtonId());
        assertEquals("Default", text(settings, R.id.textThemeValue));
        assertEquals(app.getString(R.string.weekStartDefaultInfo), text(settings, R.id.textStartWeekValue));
    }
}
