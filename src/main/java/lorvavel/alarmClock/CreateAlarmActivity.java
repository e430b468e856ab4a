/*
 * Shows the screen for creating one alarm or editing a stored one, and saves the result. The
 * alarm's state lives mostly in the widgets: view tags on text views, seek bars and radio buttons
 * hold the chosen values. getAlarmFromScreen rebuilds an Alarm from those widgets whenever one is
 * needed, both for saving and for sound previews. loadPage reads the intent mode and fills the
 * widgets, either from a stored alarm or from defaults. The tone dialog is filled by a worker
 * thread through a Handler. Audio picked with the system chooser is copied into app storage,
 * recorded through DataService and offered again in a reopened tone dialog. Save, cancel, remove
 * and back all return to MainActivity with section "alarm" and finish this activity.
 */
package lorvavel.alarmClock;

import lorvavel.alarm.AlarmRunner;
import lorvavel.alarm.DataService;
import lorvavel.alarm.Manager;
import lorvavel.alarmClock.createAlarm.CameraFlash;
import lorvavel.alarmClock.createAlarm.GetPro;
import lorvavel.alarmClock.createAlarm.IncrementalVolume;
import lorvavel.alarmClock.createAlarm.SettingDurationAlarm;
import lorvavel.alarmClock.createAlarm.ShakeDevice;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.billingService.AlarmBillingService;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.ClockStyle;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.Setting;
import lorvavel.entities.Sound;
import lorvavel.entities.VisibilitySelectorClockStyle;
import lorvavel.entities.actionButton;
import lorvavel.entities.alarmType;
import lorvavel.ringtone.RingtoneService;
import lorvavel.util.AndroidVersionUtil;
import lorvavel.util.DateUtils;
import lorvavel.util.FileUtil;
import lorvavel.util.Util;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorvavel.clock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity state shared between listeners sits in the fields below. Each listener reads the
 * widgets afresh, so the view tags are the real source of the alarm's options until save.
 */
public class CreateAlarmActivity extends Activity {

    /**
     * Stays -1 for a new alarm. loadPage sets it only in "edit" mode. The remove button and
     * getAlarmFromScreen check it before using it as the alarm code.
     */
    private int idAlarm = -1;
    /**
     * Filled by loadPage from the "modeScreen" extra. The save handler compares it with "edit" and
     * "new" to choose update or insert. Without extras it keeps its empty value, and save then
     * only navigates back.
     */
    private String mode = "";
    /**
     * The tone the user accepted in the tone dialog, or the stored alarm's tone from loadAlarm.
     * When it is null, getAlarmFromScreen and the tone dialog's cancel path fall back to the
     * service's default tone.
     */
    private RingotoneData ringtoneSelected = null;
    /**
     * Created once in onCreate. It lists, plays and stops the tones for every preview on this
     * screen.
     */
    RingtoneService ringtoneService = null;
    /**
     * The tone dialog that is currently open. The Handler, scrollToneSelected and the remove
     * button read it, and onActivityResult dismisses it before reopening a fresh one.
     */
    AlertDialog dialogTone;
    /**
     * View id of the tone button to scroll to. The tone buttons get their array index as id, so 0
     * means the first loaded tone and is also the starting value. scrollToneSelected treats 0 as a
     * special case.
     */
    int idToneScroll;
    TextView textInfoRepeatWeekly;
    ScrollView scrollViewCreateAlarm;
    /**
     * These helpers each manage one section of the form. loadAlarm fills them from a stored alarm,
     * getAlarmFromScreen reads them back, and setDisabledProArea turns them off in the non-pro
     * build.
     */
    ShakeDevice shakeDevice;
    SettingDurationAlarm settingDurationAlarm;
    IncrementalVolume incrementalVolume;
    CameraFlash cameraFlash;
    GetPro getPro;
    LinearLayout linearNameAlarm;
    /**
     * Created in onCreate. It receives the purchase result in onActivityResult and is released in
     * onDestroy.
     */
    AlarmBillingService alarmBillingService;

    /**
     * Builds the screen in a fixed order. It creates the time picker, the services and the section
     * helpers, wires every listener, and only then calls loadPage, setDisabledProArea and
     * checkSensors. The last three change widget states that the listeners and helpers must
     * already own.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_alarm);

        // An AlarmRunner with no first argument is built only to obtain the ringtone service. The
        // runner itself is not kept.
        ringtoneService = new AlarmRunner(null, getApplicationContext()).createRingtoneService();
        alarmBillingService = new AlarmBillingService(this);
        dialogTone = null;
        idToneScroll = 0;

        // A picker must exist before any listener or getAlarmFromScreen looks up
        // R.id.timePickerAlarm. loadPage may replace it again, with the loaded time or the default
        // style.
        generateClock("spinner", 0, 0);

        CheckBox checkSelecttimePickerMode = (CheckBox) findViewById(R.id.checkSelecttimePickerMode);
        checkSelecttimePickerMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is read from the old picker before it is replaced, so switching between
                // the clock face and the spinner keeps the chosen hour and minute. Version 23 and
                // up use getHour and getMinute. Older versions use the deprecated getters.
                int hour = 0;
                int minute = 0;
                TimePicker oldTimePicker = (TimePicker) findViewById(R.id.timePickerAlarm);
                if (AndroidVersionUtil.currentApiVersion >= 23) {
                    hour = oldTimePicker.getHour();
                    minute = oldTimePicker.getMinute();
                } else {
                    hour = oldTimePicker.getCurrentHour();
                    minute = oldTimePicker.getCurrentMinute();
                }
                // A checked box means spinner and an unchecked one means clock face. generateClock
                // sets the box again to match the layout it actually builds, which is always the
                // spinner below API 21.
                String typeVisualization = "clock";
                if (((CheckBox)v).isChecked()) {
                    typeVisualization = "spinner";
                }
                generateClock(typeVisualization, hour, minute);
            }
        });

        TextView textCancel = (TextView) findViewById(R.id.textCancel);
        TextView textSave = (TextView) findViewById(R.id.textSave);
        textInfoRepeatWeekly = (TextView) findViewById(R.id.textInfoRepeatWeekly);
        Switch switchLight = (Switch) findViewById(R.id.switchLight);
        LinearLayout linearAlarmTone = (LinearLayout) findViewById(R.id.linearAlarmTone);
        LinearLayout linearTypeAlarm = (LinearLayout) findViewById(R.id.linearTypeAlarm);
        LinearLayout linearSnooze = (LinearLayout) findViewById(R.id.linearSnooze);
        LinearLayout linearBtnVol = (LinearLayout) findViewById(R.id.linearBtnVol);
        SeekBar seekBarCalibrateLight = (SeekBar) findViewById(R.id.seekBarCalibrateLight);
        SeekBar seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
        RadioGroup toggleMutedOrSnooze = (RadioGroup) findViewById(R.id.toggleMutedOrSnooze);
        Button btnRemoveAlarm = (Button) findViewById(R.id.btnRemoveAlarm);
        linearNameAlarm = (LinearLayout) findViewById(R.id.linearNameAlarm);

        // Both seek bars start at the shared maximum. The volume bar is then given the alarm
        // stream's range by the block below.
        seekBarCalibrateLight.setMax(Constants.SEEKBAR_MAX_PROGRESS);
        seekBarAlarmVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);

        shakeDevice = new ShakeDevice(this);
        settingDurationAlarm = new SettingDurationAlarm(this);
        incrementalVolume = new IncrementalVolume(this);
        cameraFlash = new CameraFlash(this);
        getPro = new GetPro(this);

        CheckBox checkRepeatWeek = (CheckBox) findViewById(R.id.checkRepeatWeek);
        checkRepeatWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatWeeklyMessage();
            }
        });

        if (AndroidVersionUtil.currentApiVersion < 21) {
            switchLight.setTextOff(getResources().getString(R.string.textOff));
            switchLight.setTextOn(getResources().getString(R.string.textOn));
        }

        try {
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // The volume bar's range is the stream maximum minus one, because the code elsewhere
            // stores volume as progress + 1. Example: a stream maximum of 7 gives a bar from 0 to
            // 6, which maps to volumes 1 to 7. Any failure reading the audio service is only
            // logged.
            int maxVolumeRingtone = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (maxVolumeRingtone > 0) {
                maxVolumeRingtone = maxVolumeRingtone - 1;
            } else {
                seekBarAlarmVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);
            }
            seekBarAlarmVolume.setMax(maxVolumeRingtone);
        } catch (Exception ex) {
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(ex));
        }

        // The bar is made focusable so that losing focus can stop the preview tone.
        // dispatchTouchEvent removes that focus when the user touches outside the bar.
        seekBarAlarmVolume.setEnabled(true);
        seekBarAlarmVolume.setFocusable(true);
        seekBarAlarmVolume.setFocusableInTouchMode(true);

        seekBarAlarmVolume.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    stopRingtoneVolume();
                }
            }
        });

        // Only the label text changes here. getAlarmFromScreen reads the lightSnooze radio button
        // directly when it builds the alarm.
        toggleMutedOrSnooze.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.lightMuted:
                        renderLightAction(actionButton.muted);
                        break;
                    case R.id.lightSnooze:
                        renderLightAction(actionButton.snooze);
                        break;
                    default:
                        break;
                }
            }
        });

        btnRemoveAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is offered only for an alarm loaded with an id. For a new alarm,
                // loadPage also hides the remove row.
                if (idAlarm > -1) {
                    removeAlarm();
                }
            }
        });

        // The dialog shows three choices in a fixed order: index 0 is none, 1 is mute and 2 is
        // snooze. The chosen actionButton is kept as the tag of textBtnVolValue, and
        // getAlarmFromScreen reads the value from there.
        linearBtnVol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textBtnVolValue = (TextView) findViewById(R.id.textBtnVolValue);

                List<CharSequence> listValues = new ArrayList<CharSequence>();
                listValues.add(getResources().getString(R.string.noneText));
                listValues.add(getResources().getString(R.string.muteText));
                listValues.add(getResources().getString(R.string.snoozeText));
                final CharSequence[] arrayValues = listValues.toArray(new CharSequence[listValues.size()]);

                // The current tag decides the pre-checked row. A missing tag, or one of another
                // type, leaves row 0 (none) checked.
                int selected = 0;
                if (textBtnVolValue.getTag() != null && textBtnVolValue.getTag() instanceof actionButton) {
                    actionButton action = (actionButton) textBtnVolValue.getTag();
                    if (action != null) {
                        switch (action) {
                            case none:
                                selected = 0;
                                break;
                            case muted:
                                selected = 1;
                                break;
                            case snooze:
                                selected = 2;
                                break;
                        }
                    }
                }

                // The single-choice list has no listener of its own, so tapping a row saves
                // nothing. The choice is read only when Accept is pressed, through
                // getCheckedItemPosition.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setSingleChoiceItems(arrayValues, selected, null)
                        .setPositiveButton(v.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Each position writes both the visible text and the enum tag. Any
                                // other position, such as -1 when no row is checked, leaves the
                                // old value in place.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                switch (selectedPosition) {
                                    case 0:
                                        textBtnVolValue.setText(getResources().getString(R.string.noneText));
                                        textBtnVolValue.setTag(actionButton.none);
                                        break;
                                    case 1:
                                        textBtnVolValue.setText(getResources().getString(R.string.muteText));
                                        textBtnVolValue.setTag(actionButton.muted);
                                        break;
                                    case 2:
                                        textBtnVolValue.setText(getResources().getString(R.string.snoozeText));
                                        textBtnVolValue.setTag(actionButton.snooze);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(v.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(v.getContext().getResources().getString(R.string.createAlarmBtnVol));
                AlertDialog dialogBtnVol = builder.create();
                dialogBtnVol.show();
            }
        });

        linearNameAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditAlarmName();
            }
        });

        linearSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snooze choices are in minutes. The loop below turns each value into a label: 1
                // becomes "1 minute", 15 becomes "15 minutes", and 60 becomes "1 hour".
                final int[] listSnooze = new int[] {1, 2, 4, 8, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
                TextView textSnoozeValue = (TextView) findViewById(R.id.textSnoozeValue);

                List<CharSequence> listValues = new ArrayList<CharSequence>();
                for (int i = 0; i < listSnooze.length; i++) {
                    String nameItem = "";
                    int itemValue = listSnooze[i];
                    if (itemValue > 1) {
                        nameItem = getResources().getString(R.string.minutesText);
                    } else {
                        nameItem = getResources().getString(R.string.minuteText);
                    }
                    // In this list only 60 is a whole number of hours, so it is shown as 60 / 60 =
                    // 1 with the singular hour word.
                    if (Util.isIntegerDivisible(itemValue, 60)) {
                        itemValue = itemValue / 60;
                        if (itemValue > 1) {
                            nameItem = getResources().getString(R.string.hoursText);
                        } else {
                            nameItem = getResources().getString(R.string.hourText);
                        }
                    }
                    listValues.add(itemValue + " " + nameItem);
                }
                final CharSequence[] arrayValues = listValues.toArray(new CharSequence[listValues.size()]);

                // The tag holds the current interval in minutes. Util.getArrayIndex finds its row.
                // A value that is not in the list, such as a stored 3, keeps row 0 checked.
                int selected = 0;
                if (textSnoozeValue.getTag() != null && textSnoozeValue.getTag() instanceof Integer) {
                    Integer action = (Integer) textSnoozeValue.getTag();
                    if (action != null) {
                        int index = Util.getArrayIndex(listSnooze, action);
                        if (index >= 0) {
                            selected = index;
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setSingleChoiceItems(arrayValues, selected, null)
                        .setPositiveButton(v.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                // The interval in minutes becomes the tag that getAlarmFromScreen
                                // reads. The label is rebuilt by getTextSnooze, so it matches how
                                // loaded alarms are shown.
                                if (selectedPosition <= listSnooze.length) {
                                    int interval = listSnooze[selectedPosition];
                                    textSnoozeValue.setText(getTextSnooze(interval));
                                    textSnoozeValue.setTag(interval);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(v.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(v.getContext().getResources().getString(R.string.createAlarmSnoozeTitle));
                AlertDialog dialogVolValue = builder.create();
                dialogVolValue.show();
            }
        });

        seekBarAlarmVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The flag is true only between start and stop of a user drag. Progress set from code,
            // as in loadInitAlarm and loadAlarm, therefore never plays a preview.
            boolean touch = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (touch) {
                    // The previous preview, kept in the bar's tag, is stopped before a new one
                    // starts. Without this, every progress step of a drag would add another sound.
                    if (seekBar.getTag() != null && seekBar.getTag() instanceof Ringtone) {
                        Ringtone ringtone = (Ringtone) seekBar.getTag();
                        if (ringtone != null) {
                            ringtoneService.stopRingoTone(getApplicationContext(), ringtone);
                        }
                    }
                    // The alarm is rebuilt with false so that previewing never ticks a weekday
                    // button. When it has no tone, the service's tone at index 0 is played
                    // instead.
                    Alarm a = getAlarmFromScreen(false);
                    RingotoneData ringotoneData = a.getRingotoneData();

                    if (ringotoneData == null) {
                        ringotoneData = new RingotoneData();
                        RingotoneData ringotone = ringtoneService.getRingoTone(getApplicationContext(), 0);
                        Uri uri = ringotone.getUri();
                        ringotoneData.setUri(uri);
                    }

                    Sound sound = new Sound();
                    // Progress is zero-based and volume is one-based. For example, progress 3
                    // plays at volume 4, which is the same mapping used when saving.
                    sound.setVolume(progress + 1);
                    sound.setIncreaseGraduallyVolume(false);
                    Ringtone ringo = ringtoneService.playRingoTone(getApplicationContext(), ringotoneData.getUri(), Constants.SECONDS_TO_STOP_TEST_RINGTONE, sound);
                    seekBar.setTag(ringo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Focus is taken when the drag ends so that a later focus loss, caused by a touch
                // elsewhere, stops this preview through the focus listener.
                touch = false;
                seekBar.requestFocus();
            }
        });

        // The alarm type dialog follows the same pattern as the volume button dialog. Row 0 is
        // sound, 1 is vibrate and 2 is sound and vibrate, and the chosen alarmType is kept in the
        // tag of textTypeAlarmValue.
        linearTypeAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textTypeAlarmValue = (TextView) findViewById(R.id.textTypeAlarmValue);

                List<CharSequence> listValues = new ArrayList<CharSequence>();
                listValues.add(getResources().getString(R.string.AlarmTypeSound));
                listValues.add(getResources().getString(R.string.AlarmTypeVibration));
                listValues.add(getResources().getString(R.string.AlarmTypeSoundAndVibration));
                final CharSequence[] arrayValues = listValues.toArray(new CharSequence[listValues.size()]);

                int selected = 0;
                if (textTypeAlarmValue.getTag() != null && textTypeAlarmValue.getTag() instanceof alarmType) {
                    alarmType action = (alarmType) textTypeAlarmValue.getTag();
                    if (action != null) {
                        switch (action) {
                            case sound:
                                selected = 0;
                                break;
                            case vibrate:
                                selected = 1;
                                break;
                            case soundAndVibrate:
                                selected = 2;
                                break;
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setSingleChoiceItems(arrayValues, selected, null)
                        .setPositiveButton(v.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                switch (selectedPosition) {
                                    case 0:
                                        textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeSound));
                                        textTypeAlarmValue.setTag(alarmType.sound);
                                        break;
                                    case 1:
                                        textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeVibration));
                                        textTypeAlarmValue.setTag(alarmType.vibrate);
                                    break;
                                    case 2:
                                        textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeSoundAndVibration));
                                        textTypeAlarmValue.setTag(alarmType.soundAndVibrate);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(v.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(v.getContext().getResources().getString(R.string.createAlarmAlarmType));
                AlertDialog dialogTypeValue = builder.create();
                dialogTypeValue.show();
            }
        });

        linearAlarmTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No tone is passed here, so the dialog pre-checks ringtoneSelected if there is
                // one, and otherwise the first tone. Nothing plays when it opens.
                showToneSelector(null, false);
            }
        });

        // Only the calibration controls follow the switch. getAlarmFromScreen reads the switch
        // itself to decide the sensor setting.
        switchLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setEnabledSensorLightCalibrate(true);
                } else {
                    setEnabledSensorLightCalibrate(false);
                }
            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                onClickCancel(arg0);
            }
        });

        // Save builds the alarm from the screen with a default day, then stores it. "edit" updates
        // by idAlarm and "new" inserts. After either one, or neither, the activity returns to the
        // alarm section of MainActivity.
        textSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                if (mode.equals("edit")) {
                    updateAlarm(arg0);
                }
                if (mode.equals("new")) {
                    addAlarm(arg0);
                }

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), lorvavel.alarmClock.MainActivity.class);
                Bundle b = new Bundle();
                b.putString("section", "alarm");
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
        });

        // loadPage runs after all listeners and helpers exist, because it sets their widgets.
        // setDisabledProArea runs after it, so its restrictions override loaded values such as the
        // light switch and the snooze interval. checkSensors runs last and turns the light option
        // off on devices without a light sensor.
        this.loadPage();
        setDisabledProArea();
        checkSensors();

        try {
            // The screen's scroll view gets zero margins. A layout whose parameters are not
            // RelativeLayout ones throws, and that exception is only logged.
            scrollViewCreateAlarm = (ScrollView) findViewById(R.id.scrollViewCreateAlarm);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) scrollViewCreateAlarm.getLayoutParams();
            rl.setMargins(0, 0, 0, 0);
            scrollViewCreateAlarm.setLayoutParams(rl);
        } catch (Exception ex) {
            Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
        }
    }

    /**
     * Edits the alarm name in a dialog. The name is copied back into textEditNameAlarm only on
     * Accept. Defaulting and length limits are applied later by getAlarmFromScreen, not here.
     */
    private void showEditAlarmName() {
        TextView textEditNameAlarm = (TextView) findViewById(R.id.textEditNameAlarm);

        //Declara el cuadro de dialogo
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getResources().getString(R.string.createAlarmAlarmNameHint));
        final EditText input = new EditText(this);
        //Obtiene del textEditNameAlarm el nombre actual de la alarma y se lo asigna a input
        input.setText(textEditNameAlarm.getText());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        builder.setView(input);
        // Agrega botones y listener
        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //obtiene el nuevo nombre y lo asigna al textEditNameAlarm
                String textoCaja = input.getText().toString();
                textEditNameAlarm.setText(textoCaja);
            }
        });
        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        //Crea el cuadro de dialogo
        final AlertDialog alertDialog = builder.create();

        // When the dialog shows, the whole name is selected so that typing replaces it. The soft
        // keyboard request is posted with a 100 ms delay instead of running straight away inside
        // onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                input.selectAll();
                input.requestFocus();
                input.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        });
        //Muestra el cuadro de dialogo
        alertDialog.show();
    }

    /**
     * Asks for confirmation first. Yes deletes the alarm by idAlarm through Manager and returns to
     * the alarm list. No only closes the dialog.
     */
    private void removeAlarm() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.removeAlarmq))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Manager.removeAlarm(getApplicationContext(), idAlarm);
                        Intent i = new Intent();
                        i.setClass(getApplicationContext(), lorvavel.alarmClock.MainActivity.class);
                        Bundle b = new Bundle();
                        b.putString("section", "alarm");
                        i.putExtras(b);
                        startActivity(i);
                        finish();
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Opens the tone dialog. ringotoneData, when given, is the tone to pre-check, and it plays at
     * once if playRingoTone is true. Otherwise ringtoneSelected is pre-checked. The dialog first
     * shows a loader with all its buttons hidden. A worker thread then loads the tones, and the
     * Handler builds one radio button per tone, scrolls to the checked one and reveals the
     * buttons.
     */
    private void showToneSelector(final RingotoneData ringotoneData, boolean playRingoTone) {
        final LinearLayout linearAlarmTone = (LinearLayout) findViewById(R.id.linearAlarmTone);

        LayoutInflater inflater = getLayoutInflater();
        View cont = inflater.inflate(R.layout.list_ringtones, null);

        // Adding a tone stops any preview and opens the system audio chooser with request code 1,
        // which onActivityResult handles. Without storage permission, the chooser is opened
        // instead from onRequestPermissionsResult once permission is granted.
        Button btnAddNewTone = (Button) cont.findViewById(R.id.btnAddNewTone);
        if (AndroidVersionUtil.currentApiVersion < 21) {
            btnAddNewTone.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        btnAddNewTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The preview Ringtone is kept as the tag of linearAlarmTone, so the click
                    // handlers, the dismiss listener and this button all stop the same sound.
                    Ringtone alarm = (Ringtone) linearAlarmTone.getTag();
                    if (alarm != null) {
                        ringtoneService.stopRingoTone(linearAlarmTone.getContext(), alarm);
                    }
                } catch (Exception ex) {
                    Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
                }

                if (isStoragePermissionGranted()) {
                    Uri uri = Uri.fromFile(new File(Environment.getRootDirectory().getAbsolutePath()));
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select audio"), 1);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(linearAlarmTone.getContext());
        builder.setView(cont);

        RadioGroup radioGroupListRingtones = (RadioGroup) cont.findViewById(R.id.radioGroupListRingtones);
        final RadioGroup radioGroupListMyRingtones = (RadioGroup) cont.findViewById(R.id.radioGroupListMyRingtones);
        final ProgressBar progress_loader = (ProgressBar) cont.findViewById(R.id.progress_loader);
        // This local variable hides the field of the same name. It is the scroll view inside the
        // dialog layout, not the activity's own one.
        final ScrollView scrollViewCreateAlarm = (ScrollView) cont.findViewById(R.id.scrollViewCreateAlarm);
        // The list stays hidden and the loader shows until the Handler has added the tone buttons.
        progress_loader.setVisibility(View.VISIBLE);
        scrollViewCreateAlarm.setVisibility(View.GONE);

        // This Handler is created on the main thread, so handleMessage runs there. The worker's
        // message can only be handled after this method returns, and by then dialogTone has been
        // assigned and shown further down, where the thread starts.
        final Handler handle = new Handler() {
            // Builds the tone list on the main thread from the worker's array. A null array leaves
            // the dialog in its loading state with its buttons hidden.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                RingotoneData[] ringotones = (RingotoneData[]) msg.obj;
                if (ringotones != null) {
                    int index = 0;
                    // The button to pre-check is the preset tone's index, or else the accepted
                    // tone's index, or else 0, the first tone. The index comes from the service
                    // matching the tone's Uri against the loaded array.
                    if (ringotoneData != null) {
                        index = ringtoneService.getRingoToneIndex(linearAlarmTone.getContext(), ringotoneData.getUri(), ringotones);
                    } else {
                        if (ringtoneSelected != null) {
                            index = ringtoneService.getRingoToneIndex(linearAlarmTone.getContext(), ringtoneSelected.getUri(), ringotones);
                        }
                    }
                    for (int i = 0; i < ringotones.length; i++) {
                        LayoutInflater mInflater = getLayoutInflater();
                        // Each button is inflated from its own layout and detached from the
                        // inflated parent, because a view with a parent cannot be added to a
                        // RadioGroup.
                        View view = mInflater.inflate(R.layout.radio_button, null);
                        CompoundButton checkOption = view.findViewById(R.id.radioButtonOne);
                        ViewGroup parentView = (ViewGroup) checkOption.getParent();
                        parentView.removeView(checkOption);

                        DisplayMetrics metrics = checkOption.getResources().getDisplayMetrics();
                        // Every tone row gets a 12 dp bottom margin, converted to pixels for the
                        // current screen.
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getApplicationContext(), null);
                        params.setMargins(0, 0, 0, Util.convertDp(12, metrics));

                        checkOption.setLayoutParams(params);
                        // The tag holds the RingotoneData. The Accept, click and remove handlers
                        // read the tone back from the checked button through this tag.
                        checkOption.setTag(ringotones[i]);
                        checkOption.setEllipsize(TextUtils.TruncateAt.END);
                        checkOption.setMaxLines(1);
                        // The array index becomes the view id, so ids stay unique across both
                        // groups. getCheckedRadioButtonId, findViewById and idToneScroll all work
                        // with these index ids.
                        checkOption.setId(i);
                        checkOption.setText(ringotones[i].getTitle());
                        if (index == i) {
                            checkOption.setChecked(true);
                            idToneScroll = checkOption.getId();
                        }
                        // Tones the user added go to the "my tones" group and all others to the
                        // system group. The two groups act as one choice because each one's
                        // listener clears the other.
                        if (ringotones[i].isAddedFromUser()) {
                            radioGroupListMyRingtones.addView(checkOption, radioGroupListMyRingtones.getChildCount(), params);
                        } else {
                            radioGroupListRingtones.addView(checkOption, radioGroupListRingtones.getChildCount(), params);
                        }
                    }
                    progress_loader.setVisibility(View.GONE);
                    scrollViewCreateAlarm.setVisibility(View.VISIBLE);

                    // This runs after the buttons are added, so scrollToneSelected's posted task
                    // can measure their positions.
                    scrollToneSelected();

                    // The buttons hidden in onShow are shown again now that there is a list to
                    // choose from.
                    Button buttonCancel = dialogTone.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Button buttonOk = dialogTone.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (buttonCancel != null) {
                        buttonCancel.setVisibility(View.VISIBLE);
                    }
                    if (buttonOk != null) {
                        buttonOk.setVisibility(View.VISIBLE);
                    }
                    // The neutral remove button is visible only when the pre-checked tone is one
                    // the user added. The same rule is applied again on every tone click.
                    if (ringotoneData != null) {
                        if (ringotoneData.isAddedFromUser()) {
                            dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                        } else {
                            dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        }
                    } else {
                        if (ringtoneSelected != null && ringtoneSelected.isAddedFromUser()) {
                            dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                        } else {
                            dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        }
                    }
                }
            }
        };

        // getRingoTones runs off the main thread. Its array goes to the Handler as the message's
        // obj, and the attached Bundle stays empty.
        Thread t = new Thread() {
            public void run() {
                RingotoneData[] ringotones = ringtoneService.getRingoTones(getApplicationContext());
                Message msg = handle.obtainMessage();

                Bundle b = new Bundle();
                msg.obj = ringotones;
                msg.setData(b);

                handle.sendMessage(msg);
            }
        };

        // A check in the system group clears the other group, stops the current preview and plays
        // the chosen tone at the volume now set on the screen. clearCheck on the other group calls
        // that group's listener with -1, which the i > -1 test ignores.
        radioGroupListRingtones.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int i) {
                if (i > -1) {
                    RadioButton rb = (RadioButton) rg.findViewById(i);
                    if (rb != null && rb.isChecked()) {
                        radioGroupListMyRingtones.clearCheck();

                        int currentIndex = rg.indexOfChild(rb);
                        Ringtone alarm = (Ringtone) linearAlarmTone.getTag();
                        if (alarm != null) {
                            ringtoneService.stopRingoTone(linearAlarmTone.getContext(), alarm);
                        }
                        RingotoneData ringoToneData = (RingotoneData) rb.getTag();
                        if (ringoToneData != null) {
                            Alarm a = getAlarmFromScreen(false);
                            Sound sound = new Sound();
                            if (a != null && a.getSound() != null) {
                                sound.setVolume(a.getSound().getVolume());
                            }
                            boolean playTone = true;
                            try{
                                // TAG_NO_SOUND_TONE is a one-shot flag. The remove button sets it
                                // before checking the default tone from code, so that check is
                                // silent. The flag is reset to false right away, so the user's
                                // next tap on the same tone plays it.
                                Boolean noSound = (Boolean) rb.getTag(R.id.TAG_NO_SOUND_TONE);
                                if (noSound != null && noSound) {
                                    playTone = false;
                                }
                                rb.setTag(R.id.TAG_NO_SOUND_TONE, false);
                            }catch(Exception ex) {}
                            if (playTone) {
                                sound.setIncreaseGraduallyVolume(false);
                                Ringtone ringo = ringtoneService.playRingoTone(linearAlarmTone.getContext(), ringoToneData.getUri(), Constants.SECONDS_TO_STOP_TEST_RINGTONE, sound);
                                linearAlarmTone.setTag(ringo);
                            }
                            // The remove button follows the clicked tone: visible for user-added
                            // tones, hidden for all others.
                            if (ringoToneData.isAddedFromUser()) {
                                dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
        // Same flow as the system group, but with no silent flag. Buttons in this group are never
        // checked from code by the remove handler.
        radioGroupListMyRingtones.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int i) {
                if (i > -1) {
                    RadioButton rb = (RadioButton) rg.findViewById(i);
                    if (rb != null && rb.isChecked()) {
                        radioGroupListRingtones.clearCheck();

                        int currentIndex = rg.indexOfChild(rb);
                        Ringtone ringtone = (Ringtone) linearAlarmTone.getTag();
                        if (ringtone != null) {
                            ringtoneService.stopRingoTone(linearAlarmTone.getContext(), ringtone);
                        }
                        RingotoneData ringoToneData = (RingotoneData) rb.getTag();
                        if (ringoToneData != null) {
                            Alarm a = getAlarmFromScreen(false);
                            Sound sound = new Sound();
                            if (a != null && a.getSound() != null) {
                                sound.setVolume(a.getSound().getVolume());
                            }
                            sound.setIncreaseGraduallyVolume(false);
                            Ringtone ringo = ringtoneService.playRingoTone(linearAlarmTone.getContext(), ringoToneData.getUri(), Constants.SECONDS_TO_STOP_TEST_RINGTONE, sound);
                            linearAlarmTone.setTag(ringo);
                            if (ringoToneData.isAddedFromUser()) {
                                dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });

        // Accept looks for a checked button in the system group first, then in the user group. Its
        // tone becomes ringtoneSelected, and a button without a tag falls back to the service tone
        // at index 0. If nothing is checked, the previous choice stays. The label shows the
        // resulting title.
        builder.setPositiveButton(linearAlarmTone.getContext().getResources().getString(R.string.Accept2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                TextView textAlarmToneSelected = (TextView) findViewById(R.id.textAlarmToneSelected);

                RadioGroup radioGroupListRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListRingtones);
                RadioGroup radioGroupListMyRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListMyRingtones);
                RadioButton radioButton = null;

                int checkedIndex = radioGroupListRingtones.getCheckedRadioButtonId();
                if (checkedIndex > -1) {
                    radioButton = (RadioButton) radioGroupListRingtones.findViewById(checkedIndex);
                } else {
                    checkedIndex = radioGroupListMyRingtones.getCheckedRadioButtonId();
                    if (checkedIndex > -1) {
                        radioButton = (RadioButton) radioGroupListMyRingtones.findViewById(checkedIndex);
                    }
                }
                if (radioButton != null) {
                    RingotoneData r = (RingotoneData) radioButton.getTag();
                    if (r != null) {
                        ringtoneSelected = r;
                    } else {
                        ringtoneSelected = ringtoneService.getRingoTone(linearAlarmTone.getContext(), 0);
                    }
                }
                if (ringtoneSelected != null) {
                    textAlarmToneSelected.setText(ringtoneSelected.getTitle());
                }
                dialog.dismiss();
            }
        }).setNegativeButton(linearAlarmTone.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            // Cancel keeps the previous choice unless its title no longer matches any visible
            // button in either group. Buttons for removed tones are set to GONE, so this detects
            // that the labelled tone was deleted while the dialog was open.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean soundFound = false;
                RadioGroup radioGroupListMyRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListMyRingtones);
                RadioGroup radioGroupListRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListRingtones);
                TextView textAlarmToneSelected = (TextView) findViewById(R.id.textAlarmToneSelected);

                if (textAlarmToneSelected != null && radioGroupListMyRingtones != null) {
                    int childCount = radioGroupListMyRingtones.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        View childView = radioGroupListMyRingtones.getChildAt(i);
                        if (childView instanceof RadioButton)
                        {
                            RadioButton rd = (RadioButton) childView;
                            if (rd != null && rd.getVisibility() == View.VISIBLE) {
                                if (textAlarmToneSelected.getText().equals(rd.getText())) {
                                    soundFound = true;
                                }
                            }
                        }
                    }
                }
                if (textAlarmToneSelected != null && radioGroupListRingtones != null && soundFound == false) {
                    int childCount = radioGroupListRingtones.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        View childView = radioGroupListRingtones.getChildAt(i);
                        if (childView instanceof RadioButton)
                        {
                            RadioButton rd = (RadioButton) childView;
                            if (rd != null && rd.getVisibility() == View.VISIBLE) {
                                if (textAlarmToneSelected.getText().equals(rd.getText())) {
                                    soundFound = true;
                                }
                            }
                        }
                    }
                }
                // When the label no longer matches any visible tone and the tone is not an app
                // tone, the selection falls back to the service's default ringtone, and the label
                // follows it. A new alarm with no tone chosen yet falls back the same way.
                if (soundFound == false && (ringtoneSelected == null || ringtoneSelected.isAppTone() == false)) {
                    // The default may itself be null. In that case ringtoneSelected becomes null,
                    // the label keeps its old text, and getAlarmFromScreen asks the service for
                    // the default again when saving.
                    ringtoneSelected = ringtoneService.getDefaultRingToneData(getApplicationContext());
                    if (textAlarmToneSelected != null && ringtoneSelected != null) {
                        textAlarmToneSelected.setText(ringtoneSelected.getTitle());
                    }
                }
                dialog.dismiss();
            }
        }).setNeutralButton(linearAlarmTone.getContext().getResources().getString(R.string.RemoveText), null)
                .setTitle(linearAlarmTone.getContext().getResources().getString(R.string.createAlarmAlarmTone));

        // The dialog is created and assigned before the thread starts, so dialogTone is set by the
        // time the Handler and the click handlers use it.
        dialogTone = builder.create();
        // Whatever closes the dialog (Accept, Cancel, back, or the dismiss in onActivityResult),
        // the preview stops here.
        dialogTone.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Ringtone alarm = (Ringtone) linearAlarmTone.getTag();
                if (alarm != null) {
                    ringtoneService.stopRingoTone(linearAlarmTone.getContext(), alarm);
                }
            }
        });

        // The dialog's buttons exist only once it is shown, so button styling and the remove
        // handler are set up here. Because the neutral button has no builder listener, the click
        // listener set below runs without dismissing the dialog.
        dialogTone.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button buttonRemove = dialogTone.getButton(DialogInterface.BUTTON_NEUTRAL);
                final Button buttonCancel = dialogTone.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button buttonOk = dialogTone.getButton(DialogInterface.BUTTON_POSITIVE);

                // Below API 21 the button row is rebuilt. Buttons wrap their content with no
                // margins, and the row is horizontal, full width, right-aligned and padded by 6 px
                // on each side. Any exception leaves the default layout in place.
                if (AndroidVersionUtil.currentApiVersion < 21 && buttonCancel != null && buttonOk != null) {
                    try {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonOk.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        params.setMargins(0, 0, 0, 0);
                        LinearLayout buttonsLay = (LinearLayout) buttonOk.getParent();
                        if (buttonsLay != null) {
                            buttonsLay.setOrientation(LinearLayout.HORIZONTAL);
                            buttonsLay.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            buttonsLay.setGravity(Gravity.RIGHT);
                            buttonsLay.setPadding(6, 6, 6, 6);
                            // When the row has more than three children and the third one is a
                            // spacer, the children are added back in the order 4, 3, 2, 1.
                            if (buttonsLay.getChildCount() > 3) {
                                View viewBtn1 = buttonsLay.getChildAt(0);
                                View viewBtn2 = buttonsLay.getChildAt(1);
                                View viewBtn3 = buttonsLay.getChildAt(2);
                                View viewBtn4 = buttonsLay.getChildAt(3);
                                // reverse the button order when the third child is a spacer
                                if (viewBtn3.getClass().getName().toLowerCase().endsWith("space") == true) {
                                    buttonsLay.removeAllViews();
                                    buttonsLay.addView(viewBtn4);
                                    buttonsLay.addView(viewBtn3);
                                    buttonsLay.addView(viewBtn2);
                                    buttonsLay.addView(viewBtn1);
                                }
                            }
                        }

                        buttonCancel.setLayoutParams(params);
                        buttonOk.setLayoutParams(params);
                        buttonRemove.setLayoutParams(params);

                        buttonOk.setGravity(Gravity.RIGHT);
                        buttonRemove.setGravity(Gravity.LEFT);
                    } catch (Exception ex) {
                    }
                }

                // The remove button is enabled and any running preview stopped before the dialog's
                // contents are used.
                if (buttonRemove != null) {
                    buttonRemove.setEnabled(true);
                    Ringtone alarm = (Ringtone) linearAlarmTone.getTag();
                    if (alarm != null) {
                        ringtoneService.stopRingoTone(linearAlarmTone.getContext(), alarm);
                    }
                    buttonRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finds the checked tone in the same order as Accept, system group
                            // first. Only a user-added tone is deleted. Any other choice, or no
                            // choice, shows the errorDeleteRingtone toast.
                            RadioGroup radioGroupListRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListRingtones);
                            RadioGroup radioGroupListMyRingtones = (RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupListMyRingtones);
                            RadioButton radioButton = null;
                            RingotoneData ringoToneData = null;

                            int checkedIndex = radioGroupListRingtones.getCheckedRadioButtonId();
                            if (checkedIndex > -1) {
                                radioButton = (RadioButton) radioGroupListRingtones.findViewById(checkedIndex);
                            } else {
                                checkedIndex = radioGroupListMyRingtones.getCheckedRadioButtonId();
                                if (checkedIndex > -1) {
                                    radioButton = (RadioButton) radioGroupListMyRingtones.findViewById(checkedIndex);
                                }
                            }
                            if (radioButton != null) {
                                if (radioButton.getTag() != null) {
                                    RingotoneData r = (RingotoneData) radioButton.getTag();
                                    if (r != null) {
                                        ringoToneData = r;
                                    }
                                }
                            }

                            if (ringoToneData != null && ringoToneData.isAddedFromUser()) {
                                Uri tonePath = ringoToneData.getUri();
                                String realPath = "";
                                try {
                                    // The tone's Uri is resolved to a file path, and its media
                                    // store entry is cleared of the ringtone, notification and
                                    // alarm flags. Any failure is swallowed, and realPath can then
                                    // stay empty.
                                    realPath = Util.getRealPathFromURI(getApplicationContext(), tonePath);
                                    Uri tonePath2 = MediaStore.Audio.Media.getContentUriForPath(realPath);

                                    removeFromRingtones(realPath);

                                } catch (Exception ex) {
                                }

                                // The record to delete is built from the tone's title, which is
                                // also placed in its uri field, and the resolved path.
                                DataService dataService = new DataService(getApplicationContext());
                                CustomRingTone customRingTone = new CustomRingTone();
                                customRingTone.setTitle(ringoToneData.getTitle());
                                customRingTone.setUri(ringoToneData.getTitle());
                                customRingTone.setPath(realPath);

                                try {
                                    // The file itself is deleted only when it lies inside the
                                    // app's own directory, so audio chosen from elsewhere stays on
                                    // the device.
                                    boolean fileInAppFolder = Util.isFileInAppDirectory(getApplicationContext(), realPath);
                                    if (fileInAppFolder) {
                                        File file = new File(realPath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }catch(Exception ex){}

                                // The fallback tone is the service default or, failing that, tone
                                // 0. It is handed to deleteCustomRingTone together with the
                                // record.
                                RingotoneData ringotoneDataDefault = ringtoneService.getDefaultRingToneData(getApplication());
                                if (ringotoneDataDefault == null) {
                                    ringotoneDataDefault = ringtoneService.getRingoTone(getApplication(), 0);
                                }
                                dataService.deleteCustomRingTone(customRingTone, ringotoneDataDefault);

                                // The removed tone's button is hidden instead of taken out of the
                                // group, so the ids of the other buttons stay valid. The button
                                // with id 0, the first loaded tone, is checked silently through
                                // TAG_NO_SOUND_TONE and becomes the scroll target.
                                if (ringotoneDataDefault != null) {
                                    if (radioButton != null) {
                                        radioButton.setVisibility(View.GONE);
                                    }
                                    RadioButton radioButtonDefault = (RadioButton) radioGroupListRingtones.findViewById(0);
                                    if (radioButtonDefault != null) {
                                        radioButtonDefault.setTag(R.id.TAG_NO_SOUND_TONE, true);
                                        radioButtonDefault.setChecked(true);
                                        idToneScroll = radioButtonDefault.getId();
                                    }

                                    scrollToneSelected();
                                }
                            } else {
                                Toast errorRemoveRingtone = Toast.makeText(getApplicationContext(), linearAlarmTone.getContext().getResources().getString(R.string.errorDeleteRingtone), Toast.LENGTH_LONG);
                                errorRemoveRingtone.show();
                            }
                        }
                    });
                }
                // Used when the dialog is reopened after a tone was added: the new tone plays once
                // the dialog appears.
                if (ringotoneData != null && playRingoTone) {
                    Alarm a = getAlarmFromScreen(false);
                    Sound sound = new Sound();
                    if (a != null && a.getSound() != null) {
                        sound.setVolume(a.getSound().getVolume());
                    }
                    sound.setIncreaseGraduallyVolume(false);
                    Ringtone ringo = ringtoneService.playRingoTone(linearAlarmTone.getContext(), ringotoneData.getUri(), Constants.SECONDS_TO_STOP_TEST_RINGTONE, sound);
                    linearAlarmTone.setTag(ringo);
                }

                // All three buttons start hidden. The Handler shows OK and Cancel after loading,
                // and shows Remove only for a user-added tone.
                if (buttonRemove != null) {
                    buttonRemove.setVisibility(View.GONE);
                }
                if (buttonCancel != null) {
                    buttonCancel.setVisibility(View.GONE);
                }
                if (buttonOk != null) {
                    buttonOk.setVisibility(View.GONE);
                }
            }
        });

        dialogTone.show();
        t.start();
    }

    /**
     * Scrolls the tone dialog to the checked tone, animated over 500 ms. The work is posted to the
     * scroll view so it runs after layout, when the button positions are known. Exceptions are
     * logged.
     */
    private void scrollToneSelected() {
        try {
            if (dialogTone != null) {
                final ScrollView sv = (ScrollView) dialogTone.findViewById(R.id.scrollViewCreateAlarm);
                if (sv != null) {
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogTone != null) {
                                RadioGroup radioGroupListMyRingtones = (RadioGroup) dialogTone.findViewById(R.id.radioGroupListMyRingtones);

                                // With target id 0 and fewer than four user tones, the list
                                // scrolls to the top. The user group sits at the top of the list,
                                // so the first tone is then close to the top.
                                if (idToneScroll == 0 && radioGroupListMyRingtones.getChildCount() < 4) {
                                    int xFrom = sv.getScrollY();
                                    int xTo = 0;
                                    ValueAnimator xAnimator = ValueAnimator.ofInt(xFrom, xTo);
                                    xAnimator.setDuration(500);
                                    xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            int x = (Integer) animation.getAnimatedValue();
                                            sv.scrollTo(0, x);
                                        }
                                    });
                                    xAnimator.start();
                                } else {
                                    // The target button is searched first in the system group and
                                    // then in the user group.
                                    RadioGroup radioGroupListRingtones = (RadioGroup) dialogTone.findViewById(R.id.radioGroupListRingtones);
                                    RadioButton radioButton = (RadioButton) radioGroupListRingtones.findViewById(idToneScroll);
                                    if (radioButton == null) {
                                        radioButton = (RadioButton) radioGroupListMyRingtones.findViewById(idToneScroll);
                                    }

                                    // offset of the selected tone inside the scroll view
                                    int toneTopScroll = 0;
                                    // The target offset is the button's top, plus its group's top,
                                    // plus the top of the group's parent. For example, 120 + 300 +
                                    // 40 scrolls to 460. A missing button keeps the offset at 0.
                                    if (radioButton != null) {
                                        RadioGroup parentRadioButton = (RadioGroup) radioButton.getParent();

                                        toneTopScroll = radioButton.getTop();
                                        if (parentRadioButton != null) {
                                            int top = parentRadioButton.getTop();
                                            toneTopScroll = toneTopScroll + top;
                                            LinearLayout parentRadioGroup = (LinearLayout) parentRadioButton.getParent();
                                            if (parentRadioGroup != null) {
                                                int top2 = parentRadioGroup.getTop();
                                                toneTopScroll = toneTopScroll + top2;
                                            }
                                        }
                                    }

                                    int xFrom = sv.getScrollY();
                                    int xTo = toneTopScroll;
                                    ValueAnimator xAnimator = ValueAnimator.ofInt(xFrom, xTo);
                                    xAnimator.setDuration(500);
                                    xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            int x = (Integer) animation.getAnimatedValue();
                                            sv.scrollTo(0, x);
                                        }
                                    });
                                    xAnimator.start();
                                }
                            }
                        }
                    });
                }
            }
        }catch (Exception ex) {
            Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
        }
    }

    /**
     * Recolours a spinner-style TimePicker. The internal NumberPickers are found through the
     * platform's "hour", "minute" and "amPm" ids. Each one found gets the text and divider colour,
     * and hour and minute also get tinted arrow buttons. isAm is passed on to remove the text
     * padding.
     */
    private void set_timepicker_text_colour(TimePicker time_picker, boolean isAm) {
        Resources system = Resources.getSystem();
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
        int amPmNumberPickerId = system.getIdentifier("amPm", "id", "android");

        NumberPicker hour_number_picker = null;
        try {
            hour_number_picker = (NumberPicker) time_picker.findViewById(hourNumberPickerId);
        } catch (Exception ex) {
        }
        NumberPicker minute_number_picker = null;
        try {
            minute_number_picker = (NumberPicker) time_picker.findViewById(minuteNumberPickerId);
        } catch (Exception ex) {
        }
        NumberPicker amPmNumberPicker = null;
        try {
            amPmNumberPicker = (NumberPicker) time_picker.findViewById(amPmNumberPickerId);
        } catch (Exception ex) {
        }

        if (hour_number_picker != null) {
            set_numberpicker_text_colour(hour_number_picker, isAm);
            setNumberPickerDividerColour(hour_number_picker);
            set_color_button_picker(hour_number_picker);
        }
        if (minute_number_picker != null) {
            set_numberpicker_text_colour(minute_number_picker, isAm);
            setNumberPickerDividerColour(minute_number_picker);
            set_color_button_picker(minute_number_picker);
        }
        if (amPmNumberPicker != null) {
            set_numberpicker_text_colour(amPmNumberPicker, isAm);
            setNumberPickerDividerColour(amPmNumberPicker);
        }
    }

    /**
     * The wheel's private Paint, reached through reflection on mSelectorWheelPaint, colours the
     * numbers that are not being edited. setTextColor on the child colours the edit field. The
     * loop handles every child, and a child that is not an EditText throws at the cast, which is
     * logged and moves on to the next child.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker, boolean isAm) {
        final int count = number_picker.getChildCount();
        final int color = getResources().getColor(R.color.colorTextMain);
        for(int i = 0; i < count; i++){
            View child = number_picker.getChildAt(i);
            try{
                Field selectorWheelPaintField = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint)selectorWheelPaintField.get(number_picker)).setColor(color);
                EditText editText = (EditText) child;
                if (editText != null) {
                    editText.setTextColor(color);
                }
                // The zero padding is applied only when the clock is in 12-hour format.
                if (isAm) {
                    ((EditText)child).setPadding(0, 0, 0, 0);
                }

                number_picker.invalidate();
            }
            catch(Exception e) {
                Log.e("CreateAlarmActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The private selection divider is replaced through reflection with a drawable in the accent
     * colour. The same assignment is repeated once per child, and a missing field is only logged.
     */
    private void setNumberPickerDividerColour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        for(int i = 0; i < count; i++){
            try{
                Field selectionDivider = number_picker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(number_picker, new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                number_picker.invalidate();
            }
            catch(Exception e) {
                Log.e("CreateAlarmActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * The increment and decrement buttons are looked up by platform id. Each one found has its
     * background multiplied by the accent colour. An id of 0, meaning the lookup failed, skips
     * that button.
     */
    private void set_color_button_picker(NumberPicker number_picker){
        try {
            Resources system = Resources.getSystem();
            int resIdIncrementButton = system.getIdentifier("increment", "id", "android");
            int resIdDecrementButton = system.getIdentifier("decrement", "id", "android");
            if (resIdIncrementButton > 0) {
                ImageButton increment_button = (ImageButton) number_picker.findViewById(resIdIncrementButton);
                if (increment_button != null) {
                    increment_button.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                    increment_button.invalidate();
                }
            }
            if (resIdDecrementButton > 0) {
                ImageButton decrement_button = (ImageButton) number_picker.findViewById(resIdDecrementButton);
                if (decrement_button != null) {
                    decrement_button.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                    decrement_button.invalidate();
                }
            }
        }catch (Exception e) {
            Log.e("CreateAlarmActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * Replaces the time picker inside lineartimePicker with a fresh one, "spinner" or clock face,
     * showing the given hour and minute. Below API 21, and whenever the settings hide the style
     * selector, the mode checkbox is hidden. Below API 21 the spinner is always used.
     */
    private void generateClock(String typeVisualization, int hour, int minute) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View timePickerLayout = null;

        CheckBox checkSelecttimePickerMode = (CheckBox) findViewById(R.id.checkSelecttimePickerMode);
        Setting setting = AlarmApp.getAppSetting(this);
        if (AndroidVersionUtil.currentApiVersion < 21) {
            if (checkSelecttimePickerMode != null) {
                checkSelecttimePickerMode.setVisibility(View.GONE);
            }
            typeVisualization = "spinner";
        }

        // The checkbox is hidden, but its checked state is still set below and still saved as the
        // alarm's digital flag.
        if (VisibilitySelectorClockStyle.hide.equals(setting.getVisibilitySelectorClockStyle())) {
            if (checkSelecttimePickerMode != null) {
                checkSelecttimePickerMode.setVisibility(View.GONE);
            }
        }

        if ("spinner".equals(typeVisualization)) {
            timePickerLayout = inflater.inflate(R.layout.timepicket_spinner, null, false);
            checkSelecttimePickerMode.setChecked(true);
        } else {
            timePickerLayout = inflater.inflate(R.layout.timepicket_clock, null, false);
            checkSelecttimePickerMode.setChecked(false);
        }

        // The picker keeps the id R.id.timePickerAlarm, so activity-level findViewById finds it
        // after it is moved into the screen.
        TimePicker timePicker = (TimePicker) timePickerLayout.findViewById(R.id.timePickerAlarm);
        timePicker.setId(R.id.timePickerAlarm);

        // The twelve-hour setting gives an AM/PM picker and sets isAm for styling. Any other
        // format, or no setting at all, gives 24-hour view.
        boolean isAm = false;
        if (setting != null) {
            if (ClockFormat.twelve.equals(setting.getClockFormat())) {
                isAm = true;
                timePicker.setIs24HourView(false);
            } else {
                isAm = false;
                timePicker.setIs24HourView(true);
            }
        } else {
            isAm = false;
            timePicker.setIs24HourView(true);
        }

        // Custom colours are applied only to the spinner, since the lookups in
        // set_timepicker_text_colour target the NumberPickers that the spinner contains.
        if ("spinner".equals(typeVisualization)) {
            try {
                set_timepicker_text_colour(timePicker, isAm);
            } catch (Exception ex) {
                Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
            }
        }

        // The time is set after setIs24HourView, so it shows in the chosen format. Version 23 and
        // up use setHour and setMinute.
        if (AndroidVersionUtil.currentApiVersion >= 23) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        try {
            int version = Build.VERSION.SDK_INT;
            if (version >= Build.VERSION_CODES.O) {
                // From Android O on, the picker's keyboard-entry toggle, looked up by its platform
                // id, is hidden if it is found.
                int layoutId = getResources().getIdentifier("android:id/toggle_mode", "id", getPackageName());
                if (layoutId > 0) {
                    View layoutTimePickerSpinner = timePicker.findViewById(layoutId);
                    if (layoutTimePickerSpinner != null) {
                        layoutTimePickerSpinner.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
        }

        // The picker is taken out of its inflated layout, the old picker is cleared away, and the
        // new one is added. This keeps exactly one view with id timePickerAlarm on screen.
        LinearLayout linearLayoutTimePicker = (LinearLayout) findViewById(R.id.lineartimePicker);
        ViewGroup vg = (ViewGroup) timePicker.getParent();
        vg.removeView(timePicker);
        linearLayoutTimePicker.removeAllViews();
        linearLayoutTimePicker.addView(timePicker);
    }

    /**
     * A dialog explaining why storage access is needed. Its positive button opens the app's
     * details screen in system settings, where the permission can be granted by hand.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.settingText), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(settingsIntent);
                    }
                });
        builder.create().show();
    }

    /**
     * Returns true on versions before M, or when read access to storage is already granted.
     * Otherwise it either explains the need or requests permission with code 1, and returns false.
     * The chooser then opens only if onRequestPermissionsResult reports a grant.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // When the system advises showing a rationale, only the explanation dialog appears
                // and no request is made this time.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    String title = getApplicationContext().getResources().getString(R.string.titleStoragePermission);
                    String message = getApplicationContext().getResources().getString(R.string.explanationStoragePermission);
                    String permission = Manifest.permission.READ_PHONE_STATE;
                    int permissionRequestCode = 1;
                    showExplanation(title, message, permission, permissionRequestCode);
                } else {
                    // SDK 33 and up asks for READ_MEDIA_AUDIO. Older versions ask for
                    // READ_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT > 32) {
                        ActivityCompat.requestPermissions(this, new String[] {  Manifest.permission.READ_MEDIA_AUDIO  }, 1);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] {  Manifest.permission.READ_EXTERNAL_STORAGE  }, 1);
                    }
                }
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Stops the volume preview kept in the volume seek bar's tag. It runs when the bar loses focus
     * and in onStop.
     */
    private void stopRingtoneVolume() {
        SeekBar seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
        if (seekBarAlarmVolume.getTag() != null && seekBarAlarmVolume.getTag() instanceof Ringtone) {
            Ringtone ringtone = (Ringtone) seekBarAlarmVolume.getTag();
            if (ringtone != null) {
                ringtoneService.stopRingoTone(getApplicationContext(), ringtone);
            }
        }
    }

    /**
     * A touch going down outside the focused seek bar's visible screen area clears its focus,
     * which stops the volume preview through the focus listener. The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view != null && (view instanceof SeekBar)) {
                Rect scrollBounds = new Rect();
                view.getGlobalVisibleRect(scrollBounds);
                if (!scrollBounds.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY())) {
                    view.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //resume tasks needing this permission
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Same chooser launch as the add-tone button. Only the first result is checked, and
            // the request code is not.
            Uri uri = Uri.fromFile(new File(Environment.getRootDirectory().getAbsolutePath()));
            Intent intent = new Intent();
            intent.setData(uri);
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select audio"), 1);
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path and reads its _ID. If an id is
     * found, the file is updated to count as music only: not a ringtone, notification or alarm. A
     * null path does nothing, and any error is logged.
     */
    private void removeFromRingtones(String path) {
        if (path != null && path != "") {
            try {
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                String id = "";
                String selection = MediaStore.MediaColumns.DATA + "=?";
                Cursor c = getContentResolver().query(uri, null, selection, new String[] {path}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        int idFileColumn = c.getColumnIndex(MediaStore.MediaColumns._ID);
                        if (idFileColumn > -1) {
                            if (c.getColumnCount() > idFileColumn) {
                                id = c.getString(idFileColumn);
                            }
                        }
                    }
                    c.close();
                }
                if (id != null && id != "") {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
                        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
                        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

                        getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                    } catch (Exception ex) {
                        Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
                    }
                }
            } catch (Exception ex) {
                Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
            }
        }
    }
    /**
     * Copies until read returns -1, through an 8 KB buffer. Neither stream is closed here, so the
     * caller owns both.
     */
    void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }

    /**
     * Purchase results go to the billing service. Request code 1 with RESULT_OK handles audio
     * picked in the chooser: resolve a path, clear its media flags, name it, copy it into app
     * storage, record it, and reopen the tone dialog with it checked and playing. Any exception
     * along the way shows the errorAddRingtone toast. super is called last in every case.
     */
    @Override
    protected void  onActivityResult(int requestCode , int resultCode , Intent data){
        if(requestCode== Constants.REQUEST_CODE_BUY_FULL01) {
            alarmBillingService.onActivityResult(requestCode, resultCode,data);
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                FileOutputStream fos = null;
                FileInputStream fis = null;
                try {
                    TextView textAlarmToneSelected = (TextView) findViewById(R.id.textAlarmToneSelected);
                    Uri selectedPath = data.getData();
                    // The Uri's raw path is kept as the last fallback in case no document id is
                    // available.
                    String strUri = selectedPath.getPath();
                    String realPath = "";
                    try {
                        realPath = Util.getRealPathFromURI(getApplicationContext(), selectedPath);
                    }catch(Exception ex){}
                    // A null result is turned into "" so that new File(realPath) can be built. An
                    // empty path does not exist, which sends the code into the fallbacks.
                    if (realPath == null) {
                        realPath = "";
                    }
                    File fileData = null;
                    boolean dataByPath = true;
                    try {
                        fileData = new File(realPath);
                        // Fallback when the resolved path does not exist. A "raw:" document id is
                        // stripped, so "raw:/storage/x/a.mp3" gives "/storage/x/a.mp3". Any other
                        // id has its colon turned into a slash and is placed under /storage, so
                        // "vol:Music/a.mp3" gives "/storage/vol/Music/a.mp3".
                        if (fileData.exists() == false) {
                            dataByPath = false;

                            String fileRealPath = DocumentsContract.getDocumentId(selectedPath);
                            if (!TextUtils.isEmpty(fileRealPath)) {
                                if (fileRealPath.startsWith("raw:")) {
                                    fileRealPath = fileRealPath.replaceFirst("raw:", "").replace(":", "/");
                                } else {
                                    fileRealPath = fileRealPath.replace(":", "/");
                                    fileRealPath= "/storage/" + fileRealPath;
                                }
                            } else {
                                fileRealPath = strUri;
                            }

                            fileData = new File(fileRealPath);
                            if (fileData.exists() == false) {
                                // The last attempt asks FileUtil for the path. fileData ends up
                                // pointing at whatever this step produced.
                                fileRealPath = FileUtil.getPath(getApplicationContext(), selectedPath);
                                fileData = new File(fileRealPath);
                            }
                        }
                    } catch (Exception ex) {
                        String error = ex.getMessage();
                    }


                    // The media flags are cleared on whichever path was found to exist, either the
                    // directly resolved one or the fallback.
                    if (dataByPath == true) {
                        removeFromRingtones(realPath);
                    } else {
                        removeFromRingtones(fileData.getAbsolutePath());
                    }

                    // Example of the naming: "song.mp3" gives "song", and "a.b.mp3" gives "a.b".
                    // The regex removes only the last extension. A name that comes out empty is
                    // read from the Uri instead.
                    String fileName = fileData.getName();

                    fileName = Util.getBaseName(fileName);
                    if (fileName == null || fileName == "") {
                        fileName = Util.getFileNameFromURI(getApplicationContext(), selectedPath);
                    }
                    fileName = fileName.replaceFirst("[.][^.]+$", "");

                    // At first the tone's Uri is the located file's path. It is replaced by the
                    // copy's path once the copy succeeds.
                    Uri ringtoneUri = Uri.parse(fileData.getAbsolutePath());

                    File externalFile = null;

                    try {
                        // The bytes are read through the content resolver from the chosen Uri, not
                        // from the path worked out above.
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(selectedPath, "r", null);

                        fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                        try {
                            // The copy is written to the app's external files directory under the
                            // name without extension. A file of the same name there is
                            // overwritten.
                            externalFile = new File(this.getExternalFilesDir(null), fileName);
                            fos = new FileOutputStream(externalFile);
                        } catch (Exception ex) {

                        }

                        try {
                            // externalFile keeps its value only after a successful copy. A failed
                            // copy sets it to null.
                            copy(fis, fos);
                            ringtoneUri = Uri.parse(externalFile.getAbsolutePath());

                            try {
                                fis.close();
                            } catch (Exception ex) {

                            }
                        } catch (Exception ex) {
                            // No record for a copy that failed: the toast below tells of it.
                            externalFile = null;
                        }
                    } catch (Exception ex) {
                    } finally {
                        // Both streams are closed here on every path, and errors during close are
                        // ignored.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception ex) {

                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ex) {

                            }
                        }
                    }

                    // The record stores the tone's Uri, its title and the path of the copy.
                    DataService dataService = new DataService(getApplicationContext());
                    CustomRingTone customRingTone = new CustomRingTone();
                    customRingTone.setUri(ringtoneUri.toString());
                    customRingTone.setTitle(fileName);
                    customRingTone.setPath(externalFile.getAbsolutePath());

                    dataService.insertCustomRingTone(customRingTone);

                    // The open dialog is dismissed, which also stops its preview. The dialog is
                    // then rebuilt so that the new tone shows up in the loaded list.
                    if (dialogTone != null) {
                        dialogTone.dismiss();
                    }
                    // The new tone is marked as user-added, so the reopened dialog shows its
                    // remove button.
                    RingotoneData ringotoneData = new RingotoneData();
                    ringotoneData.setUri(ringtoneUri);
                    ringotoneData.setTitle(fileName);
                    ringotoneData.setAddedFromUser(true);

                    showToneSelector(ringotoneData, true);
                } catch (Exception ex) {
                    Toast errorRemoveRingtone = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorAddRingtone), Toast.LENGTH_LONG);
                    errorRemoveRingtone.show();
                }
            }
        }

        super.onActivityResult(requestCode , resultCode , data);
    }

    /**
     * Building with true guarantees at least one day and sets the alarm active with its next time.
     * The alarm is then stored through Manager.
     */
    private void  addAlarm(View v){
        Alarm a = getAlarmFromScreen(true);
        Manager.addAlarm(getApplicationContext(), a, true);
    }

    /**
     * Returns the Calendar day numbers (1 is Sunday, 7 is Saturday) of the checked weekday
     * buttons, read from the Integer tags set by renderButtonWeek. With no day checked and
     * addDefaultDateIfEmpty true, it picks one day, checks its button, and returns that day.
     */
    private List<Integer> getAlarmDayOn(Calendar dateAlarm, boolean addDefaultDateIfEmpty) {
        List<Integer> result = new ArrayList<Integer>();

        LinearLayout linearWeek = (LinearLayout) findViewById(R.id.linearWeek);
        for (int i = 0; i <  linearWeek.getChildCount(); i++) {
            View childView = linearWeek.getChildAt(i);
            if (childView instanceof ToggleButton) {
                ToggleButton tb = (ToggleButton) childView;
                if (tb != null) {
                    if (tb.isChecked()) {
                        try {
                            // A button whose tag is missing or not a number is logged and skipped.
                            String tagValue = tb.getTag().toString();
                            Integer value = Integer.parseInt(tagValue);
                            result.add(value);
                        } catch (Exception ex) {
                            Log.e("CreateAlarm", "getAlarmDayOn - error parseInt");
                        }
                    }
                }
            }
        }

        if (result.size() == 0 && addDefaultDateIfEmpty) {
            //ADD CURRENT DAY (+1)
            Calendar calendarDay = Calendar.getInstance();
            calendarDay.setTime(new java.util.Date());

            //if to select day week after hour select
            if (calendarDay.after(dateAlarm) == true) {
                // Example: at 14:30 an alarm for 07:00 has already passed today, so tomorrow is
                // chosen. An alarm for 18:00 stays on today.
                calendarDay.add(Calendar.DATE, 1);
            } else {
                // If the alarm's hour and minute equal the current ones, tomorrow is also chosen.
                // This avoids an alarm for the minute that is already running.
                if (calendarDay.get(Calendar.HOUR_OF_DAY) == dateAlarm.get(Calendar.HOUR_OF_DAY) &&
                        calendarDay.get(Calendar.MINUTE) == dateAlarm.get(Calendar.MINUTE)) {
                    calendarDay.add(Calendar.DATE, 1);
                }
            }

            result.add(calendarDay.get(Calendar.DAY_OF_WEEK));
            // The lookup works because each button's tag was set as an Integer with the same day
            // number.
            View childView = linearWeek.findViewWithTag(calendarDay.get(Calendar.DAY_OF_WEEK));
            if (childView instanceof ToggleButton) {
                ToggleButton toggleButton = (ToggleButton) childView;
                if (toggleButton != null) {
                    toggleButton.setChecked(true);
                }
            }
        }

        return result;
    }

    /**
     * On devices without a light sensor, the light switch is turned off and disabled, the
     * calibration controls are disabled, and the no-sensor note is shown.
     */
    private void checkSensors() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            TextView textSensor = (TextView) findViewById(R.id.textLightSensibilityNoSensor);
            Switch switchLight = (Switch) findViewById(R.id.switchLight);

            setEnabledSensorLightCalibrate(false);
            switchLight.setChecked(false);
            switchLight.setEnabled(false);
            textSensor.setVisibility(View.VISIBLE);

            switchLight.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));
        }
    }

    /**
     * Sets the light switch label and the info text for muted or snooze. Any other action leaves
     * both texts unchanged.
     */
    private void renderLightAction(actionButton buttonAction) {
        Switch switchLight = (Switch) findViewById(R.id.switchLight);
        TextView textLightInfo = (TextView) findViewById(R.id.textLightSensibilityInfo);

        if (buttonAction == actionButton.muted) {
            switchLight.setText(getResources().getString(R.string.createAlarmMutedByLight));
            if (textLightInfo != null) {
                textLightInfo.setText(getResources().getString(R.string.LightSensorInfo));
            }
        }
        if (buttonAction == actionButton.snooze) {
            switchLight.setText(getResources().getString(R.string.createAlarmSnoozeByLight));
            if (textLightInfo != null) {
                textLightInfo.setText(getResources().getString(R.string.LightSensorInfoSnooze));
            }
        }
    }

    /**
     * Stores the screen's alarm under idAlarm through Manager, with a default day added when none
     * is checked.
     */
    private void updateAlarm(View v) {
        Alarm a = getAlarmFromScreen(true);
        Manager.updateAlarm(getApplicationContext(), idAlarm, a, true);
    }

    /**
     * Updates the note under the weekday buttons from the checked days, without adding a default
     * day. It chooses singular or plural wording, and the repeat or no-repeat text, depending on
     * the checkbox. When no day is checked, the note becomes INVISIBLE and keeps its space.
     */
    private void setRepeatWeeklyMessage() {
        try {
            CheckBox checkRepeatWeek = (CheckBox) findViewById(R.id.checkRepeatWeek);
            Calendar calendarDay = Calendar.getInstance();
            calendarDay.setTime(new java.util.Date());
            List<Integer> listDaysOn = getAlarmDayOn(calendarDay, false);
            if (listDaysOn != null && listDaysOn.size() > 0) {
                textInfoRepeatWeekly.setVisibility(View.VISIBLE);
                String varDayOn = getResources().getString(R.string.onel);
                if (listDaysOn.size() > 1) {
                    varDayOn = getResources().getString(R.string.onlos);
                }
                // Both format strings take the wording plus seven day slots. getNameDayOn leaves
                // unused slots empty, so a short list still fills the template.
                if (checkRepeatWeek.isChecked()) {
                    textInfoRepeatWeekly.setText( getResources().getString(R.string.repeatWeeklyInfo1,
                            varDayOn,
                            getNameDayOn(0, listDaysOn),
                            getNameDayOn(1, listDaysOn),
                            getNameDayOn(2, listDaysOn),
                            getNameDayOn(3, listDaysOn),
                            getNameDayOn(4, listDaysOn),
                            getNameDayOn(5, listDaysOn),
                            getNameDayOn(6, listDaysOn)
                    ));
                } else {
                    textInfoRepeatWeekly.setText( getResources().getString(R.string.notRepeatWeeklyInfo1,
                            varDayOn,
                            getNameDayOn(0, listDaysOn),
                            getNameDayOn(1, listDaysOn),
                            getNameDayOn(2, listDaysOn),
                            getNameDayOn(3, listDaysOn),
                            getNameDayOn(4, listDaysOn),
                            getNameDayOn(5, listDaysOn),
                            getNameDayOn(6, listDaysOn)
                    ));
                }
            } else {
                textInfoRepeatWeekly.setVisibility(View.INVISIBLE);
            }
        }catch(Exception ex) {
            Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
        }
    }

    /**
     * Formats one slot of the day list. Example for [2, 4, 6]: slot 0 gives "Monday, ", slot 1
     * gives "Wednesday and ", slot 2 gives "Friday", and slots 3 to 6 give "".
     */
    private String getNameDayOn(int index, List<Integer> listDayon) {
        String result = "";
        if (listDayon != null && listDayon.size() > index) {
            if (listDayon.size() == index + 1) {
                result = getNameDay(listDayon.get(index));
            } else {
                if (listDayon.size() == index + 2) {
                    result = getNameDay(listDayon.get(index)) + " " + getResources().getString(R.string.and) + " ";
                } else {
                    result = getNameDay(listDayon.get(index)) + ", ";
                }
            }
        }
        return result;
    }

    /**
     * Maps Calendar day numbers to day names, with 1 as Sunday. Any other number gives an empty
     * string.
     */
    private String getNameDay(int day) {
        String result = "";
        if (day == 1) {
            result = getResources().getString(R.string.Sunday);
        }
        if (day == 2) {
            result = getResources().getString(R.string.Moday);
        }
        if (day == 3) {
            result = getResources().getString(R.string.Tuesday);
        }
        if (day == 4) {
            result = getResources().getString(R.string.Wednesday);
        }
        if (day == 5) {
            result = getResources().getString(R.string.Thursday);
        }
        if (day == 6) {
            result = getResources().getString(R.string.Friday);
        }
        if (day == 7) {
            result = getResources().getString(R.string.Saturday);
        }
        return result;
    }

    /**
     * Builds a fresh Alarm from the current widgets without saving it. addDefaultDayIfEmpty also
     * ticks a default day and sets the alarm's time and active flag. As a side effect, an empty or
     * too-long name is corrected in the name field itself.
     */
    private Alarm getAlarmFromScreen(boolean addDefaultDayIfEmpty) {
        TimePicker TimePickerAlarm = (TimePicker) findViewById(R.id.timePickerAlarm);
        CheckBox checkRepeatWeek = (CheckBox) findViewById(R.id.checkRepeatWeek);
        Switch switchLight = (Switch) findViewById(R.id.switchLight);
        SeekBar seekBarCalibrateLight = (SeekBar) findViewById(R.id.seekBarCalibrateLight);
        TextView textTypeAlarmValue = (TextView) findViewById(R.id.textTypeAlarmValue);
        SeekBar seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
        TextView textEditNameAlarm = (TextView) findViewById(R.id.textEditNameAlarm);
        TextView textSnoozeValue = (TextView) findViewById(R.id.textSnoozeValue);
        TextView textBtnVolValue = (TextView) findViewById(R.id.textBtnVolValue);
        RadioButton lightSnooze = (RadioButton) findViewById(R.id.lightSnooze);
        CheckBox checkSelecttimePickerMode = (CheckBox) findViewById(R.id.checkSelecttimePickerMode);


        int hour = 0;
        int minute = 0;
        Calendar dateAlarm = Calendar.getInstance();
        dateAlarm.setTime(new java.util.Date());

        // Above M the new getters are used. onCreate uses the same getters from version 23 on.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            hour = TimePickerAlarm.getHour();
            minute = TimePickerAlarm.getMinute();
        } else {
            hour = TimePickerAlarm.getCurrentHour();
            minute = TimePickerAlarm.getCurrentMinute();
        }

        dateAlarm.set(Calendar.HOUR_OF_DAY, hour);
        dateAlarm.set(Calendar.MINUTE, minute);

        Alarm a = new Alarm();

        // The code is set only for an alarm loaded for editing.
        if (idAlarm != -1) {
            a.setCode(idAlarm);
        }
        if (checkRepeatWeek.isChecked()) {
            a.setRepeatWeekly(true);
        }else {
            a.setRepeatWeekly(false);
        }

        // The current day of the week is the reference point for working out each checked day's
        // next date.
        Calendar dateNow = Calendar.getInstance();
        dateNow.setTime(new java.util.Date());
        int dayWeekNow = dateNow.get(Calendar.DAY_OF_WEEK);

        List<Integer> listDays = getAlarmDayOn(dateAlarm, addDefaultDayIfEmpty);
        a.putDaysOn(listDays);

        List<java.util.Date> listdates = new ArrayList<java.util.Date>();
        a.setListDates(listdates);

        // Works out each checked day's next date at the chosen time. Example, on a Wednesday (4):
        // Friday (6) is 2 days ahead, and Monday (2) is (7 - 4) + 2 = 5 days ahead. The current
        // day itself is today if the time is still ahead, otherwise 7 days on.
        for (int day : listDays) {
            Calendar dayCalendar = Calendar.getInstance();
            // dateAlarm carries today's date with the chosen hour and minute. Comparing its
            // milliseconds with now decides between today and next week.
            if (day == dayWeekNow) {
                if (dateAlarm.getTime().getTime() > dateNow.getTime().getTime()) {
                    dayCalendar.setTime(new java.util.Date());
                } else {
                    dayCalendar.setTime(new java.util.Date());
                    dayCalendar.add(Calendar.DATE, 7);
                }
            }
            else if (day > dayWeekNow) {
                dayCalendar.setTime(new java.util.Date());
                dayCalendar.add(Calendar.DATE, day - dayWeekNow);
            } else {
                dayCalendar.setTime(new java.util.Date());
                dayCalendar.add(Calendar.DATE, (7 - dayWeekNow) + day);
            }
            // The chosen hour and minute, at its start.
            dayCalendar.set(Calendar.HOUR_OF_DAY, hour);
            dayCalendar.set(Calendar.MINUTE, minute);
            dayCalendar.set(Calendar.SECOND, 0);
            dayCalendar.set(Calendar.MILLISECOND, 0);

            a.getListDates().add(dayCalendar.getTime());
        }

        // The alarm's time comes from the nearest of these dates, picked by DateUtils, with the
        // chosen hour and minute.
        if (addDefaultDayIfEmpty) {
            java.util.Date date = DateUtils.getClosestDate(a.getListDates());
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(date);
            calendarTime.set(Calendar.HOUR_OF_DAY, hour);
            calendarTime.set(Calendar.MINUTE, minute);

            a.setTime(new Time(calendarTime.getTime().getTime()));

            a.setActive(true);
        }

        // The light value comes from the calibration bar's position. See
        // getValueCalibrateSensorLight.
        long valueSensibilyLight = getValueCalibrateSensorLight(seekBarCalibrateLight.getProgress(), seekBarCalibrateLight.getMax());
        a.setCalibrateSensorLight(valueSensibilyLight);

        if (switchLight.isChecked()) {
            a.setSensorLight(true);
        } else {
            a.setSensorLight(false);
        }

        // The light action is saved as snooze or muted even when the light switch is off.
        if (lightSnooze.isChecked()) {
            a.setActionSensorLight(actionButton.snooze);
        } else {
            a.setActionSensorLight(actionButton.muted);
        }

        // Without an accepted tone, the service default is stored. The default can be null.
        if (ringtoneSelected != null) {
            a.setRingotoneData(ringtoneSelected);
        } else {
            if (ringtoneService != null) {
                a.setRingotoneData(ringtoneService.getDefaultRingToneData(getApplicationContext()));
            }
        }

        // Sound is the type used unless the type label carries an alarmType tag.
        a.setAlarmType(alarmType.sound);
        if (textTypeAlarmValue.getTag() != null && textTypeAlarmValue.getTag() instanceof alarmType) {
            alarmType typeAlarm = (alarmType) textTypeAlarmValue.getTag();
            if (typeAlarm != null) {
                a.setAlarmType(typeAlarm);
            }
        }

        // The volume uses the same progress + 1 mapping as the preview. Example: progress 6 saves
        // volume 7.
        if (a.getSound() == null) {
            a.setSound(new Sound());
        }
        a.getSound().setVolume(seekBarAlarmVolume.getProgress()+1);

        // An empty name becomes the default alarm text. A name longer than MAX_TEXT_NAME_ALARM is
        // cut to that length. Both changes are also written back to the screen.
        if (textEditNameAlarm.getText().length() == 0) {
            textEditNameAlarm.setText(getResources().getString(R.string.alarmText));
        }

        if (textEditNameAlarm.getText().length() > Constants.MAX_TEXT_NAME_ALARM) {
            textEditNameAlarm.setText(textEditNameAlarm.getText().toString().substring(0,Constants.MAX_TEXT_NAME_ALARM));
        }
        a.setName(textEditNameAlarm.getText().toString());

        // The snooze interval defaults to INTERVAL_SNOOZE_DEFAULT unless the snooze label's tag
        // holds an Integer number of minutes.
        a.setIntervalSnooze(Constants.INTERVAL_SNOOZE_DEFAULT);
        if (textSnoozeValue.getTag() != null && textSnoozeValue.getTag() instanceof Integer) {
            Integer intervalSnooze = (Integer) textSnoozeValue.getTag();
            if (intervalSnooze != null) {
                a.setIntervalSnooze(intervalSnooze);
            }
        }

        // The volume button action defaults to none unless its label carries an actionButton tag.
        a.setActionVolumeButton(actionButton.none);
        if (textBtnVolValue.getTag() != null && textBtnVolValue.getTag() instanceof actionButton) {
            actionButton actionBtnVol = (actionButton) textBtnVolValue.getTag();
            if (actionBtnVol != null) {
                a.setActionVolumeButton(actionBtnVol);
            }
        }

        // The shake, duration, gradual-volume and camera-flash sections supply their own values.
        a.setShakeDevice(shakeDevice.getDataFromScreen());
        a.setDuration(settingDurationAlarm.getDurationAlarm());

        if (a.getSound() == null) {
            a.setSound(new Sound());
        }
        a.getSound().setIncreaseGraduallyVolume(incrementalVolume.getValue());

        a.setCameraFlashFunctionality(cameraFlash.getData());


        // The digital flag copies the mode checkbox, which generateClock keeps in step with the
        // picker style.
        a.setAlarmClockDigital(false);
        if (checkSelecttimePickerMode != null) {
            a.setAlarmClockDigital(checkSelecttimePickerMode.isChecked());
        }

        return a;
    }

    /**
     * Converts a bar position to a light value in equal integer steps of SENSOR_MAXLIGHT / max,
     * counting from one step. Example: if max were 100 and SENSOR_MAXLIGHT 1000, a step is 10, so
     * progress 0 gives 10 and progress 99 gives 1000. max must be above zero.
     */
    private long getValueCalibrateSensorLight(int progress, int max) {
        long intervalCalibrate = Constants.SENSOR_MAXLIGHT / max;
        long result = (progress + 1) * intervalCalibrate;
        return result;
    }

    /**
     * Inverse of getValueCalibrateSensorLight. With a step of 10, a value of 10 gives 0 and 1000
     * gives 99. Values below one step give 0 or, for 0, -1. The seek bar clamps -1 to 0.
     */
    private int getProgressValueCalibrateSensorLightToProgress(long sensitivityValueLight, int max) {
        int result = -1;
        long intervalCalibrate = Constants.SENSOR_MAXLIGHT / max;
        result = (int) ((sensitivityValueLight - intervalCalibrate) / intervalCalibrate);
        return result;
    }

    /**
     * Reads "modeScreen" and, for "edit", the "idAlarm" extra. "edit" loads the stored alarm.
     * "new" hides the remove row and loads the defaults. In both cases the seven weekday buttons
     * are rendered and the repeat note set. It returns false only when there are no extras or no
     * mode.
     */
    private boolean loadPage() {
        Alarm a = null;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mode = b.getString("modeScreen");
            if (mode != null) {
                if (mode.equals("edit")) {
                    if (b.get("idAlarm") != null) {
                        idAlarm = b.getInt("idAlarm");
                        a = loadAlarm(idAlarm);
                    }
                }

                if (mode.equals("new")) {
                    LinearLayout linearRemoveAlarm = (LinearLayout)findViewById(R.id.linearRemoveAlarm);
                    linearRemoveAlarm.setVisibility(View.GONE);

                    a = this.loadInitAlarm();
                }

                // The week starts on the locale's first day unless the settings give a positive
                // first day.
                int indexDay = Calendar.getInstance().getFirstDayOfWeek();
                Setting setting = AlarmApp.getAppSetting(this);
                if (setting != null) {
                    if (setting.getFirstDayOfWeek() > 0) {
                        indexDay = setting.getFirstDayOfWeek();
                    }
                }

                // Example: a first day of 2 (Monday) renders the days 2, 3, 4, 5, 6, 7, 1, because
                // the index wraps from 7 back to 1.
                for (int i = 1; i <= 7; i++) {
                    boolean firstDay = false;
                    boolean lastDay = false;

                    if (i == 1) {
                        firstDay = true;
                    }
                    if (i == 7) {
                        lastDay = true;
                    }

                    // Calendar.SUNDAY is passed as the day to highlight, so Sunday's button always
                    // gets the holiday colour.
                    renderButtonWeek(indexDay, firstDay, lastDay, Calendar.SUNDAY, a);

                    indexDay++;
                    if (indexDay > 7) {
                        indexDay = 1;
                    }
                }

                setRepeatWeeklyMessage();

                return true;
            }
        }

        return false;
    }

    /**
     * Converts dp to whole pixels, rounded. Example: 10 dp at a density of 2.0 gives 20 px.
     */
    private int convertDp(int value, DisplayMetrics displayMetrics){
        return Math.round(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics));
    }

    /**
     * Adds one weekday toggle to linearWeek, so the order of calls is the order on screen. The
     * first and last buttons get outer margins. The tag is the day number that getAlarmDayOn
     * reads. The button is checked when the alarm's week includes the day.
     */
    private void renderButtonWeek(int indexDay, boolean firstDay,boolean lastDay, int nowDay, Alarm a) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearWeek = (LinearLayout) findViewById(R.id.linearWeek);
        View btnLayoutWeekView = inflater.inflate(R.layout.button_week,  null,  false);
        final ToggleButton nameDay = (ToggleButton) btnLayoutWeekView.findViewById(R.id.tbDayWeek);
        // Each toggle refreshes the repeat note when tapped.
        nameDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRepeatWeeklyMessage();
            }
        });

        DisplayMetrics displayMetrics = btnLayoutWeekView.getResources().getDisplayMetrics();

        // The first button gets a 10 dp left margin. The last gets 3 dp on the left and 10 dp on
        // the right.
        if (firstDay) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameDay.getLayoutParams();
            params.setMargins(convertDp(10, displayMetrics), 0, 0, 0);
            nameDay.setLayoutParams(params);
        }

        if (lastDay) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nameDay.getLayoutParams();
            params.setMargins(convertDp(3, displayMetrics), 0, convertDp(10, displayMetrics), 0);
            nameDay.setLayoutParams(params);

        }

        // The button is detached from its inflated layout so it can be added to linearWeek.
        ViewGroup parentView = (ViewGroup) nameDay.getParent();
        parentView.removeView(nameDay);

        // On, off and idle texts are all the same short name, so the button's text does not change
        // when it is toggled.
        switch (indexDay) {
            case 1:
                nameDay.setText(getResources().getString(R.string.SundayShort));
                nameDay.setTextOff(getResources().getString(R.string.SundayShort));
                nameDay.setTextOn(getResources().getString(R.string.SundayShort));
                nameDay.setTag(1);
                break;
            case 2:
                nameDay.setText(getResources().getString(R.string.ModayShort));
                nameDay.setTextOff(getResources().getString(R.string.ModayShort));
                nameDay.setTextOn(getResources().getString(R.string.ModayShort));
                nameDay.setTag(2);
               break;
            case 3:
                nameDay.setText(getResources().getString(R.string.TuesdayShort));
                nameDay.setTextOff(getResources().getString(R.string.TuesdayShort));
                nameDay.setTextOn(getResources().getString(R.string.TuesdayShort));
                nameDay.setTag(3);
                break;
            case 4:
                nameDay.setText(getResources().getString(R.string.WednesdayShort));
                nameDay.setTextOff(getResources().getString(R.string.WednesdayShort));
                nameDay.setTextOn(getResources().getString(R.string.WednesdayShort));
                nameDay.setTag(4);
                break;
            case 5:
                nameDay.setText(getResources().getString(R.string.ThursdayShort));
                nameDay.setTextOff(getResources().getString(R.string.ThursdayShort));
                nameDay.setTextOn(getResources().getString(R.string.ThursdayShort));
                nameDay.setTag(5);
                break;
            case 6:
                nameDay.setText(getResources().getString(R.string.FridaShort));
                nameDay.setTextOff(getResources().getString(R.string.FridaShort));
                nameDay.setTextOn(getResources().getString(R.string.FridaShort));
                nameDay.setTag(6);
                break;
            case 7:
                nameDay.setText(getResources().getString(R.string.SaturdayShort));
                nameDay.setTextOff(getResources().getString(R.string.SaturdayShort));
                nameDay.setTextOn(getResources().getString(R.string.SaturdayShort));
                nameDay.setTag(7);
                break;
        }

        if (indexDay == nowDay) {
            nameDay.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorFestivalDay, null));
        }

        // A new alarm from loadInitAlarm has no days set, so its buttons start unchecked unless
        // its week already includes them.
        if (a != null && a.getWeek() != null) {
            if (a.getWeek().isTodayOn(indexDay)) {
                nameDay.setChecked(true);
            }
        }

        linearWeek.addView(nameDay);
    }

    /**
     * Fills the screen with new-alarm defaults and returns a matching Alarm. The picker style
     * comes from the clock style setting, set to the default hour and minute. Light is off and set
     * to muted. The tone is the default, the type is sound, the volume is near maximum, and the
     * name, snooze interval and volume button use their defaults.
     */
    private Alarm loadInitAlarm() {
        Setting setting = AlarmApp.getAppSetting(this);
        // With no settings, the picker built in onCreate, a spinner, stays in place.
        if (setting != null) {
            if (ClockStyle.digital.equals(setting.getClockStyle())) {
                String typeVisualization = "spinner";
                generateClock(typeVisualization, 0, 0);
            } else {
                String typeVisualization = "clock";
                generateClock(typeVisualization, 0, 0);
            }
        }

        SeekBar seekBarCalibrateLight = (SeekBar) findViewById(R.id.seekBarCalibrateLight);
        SeekBar seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
        Alarm a = new Alarm();
        TimePicker timePickerAlarm = (TimePicker) findViewById(R.id.timePickerAlarm);
        TextView textAlarmToneSelected = (TextView) findViewById(R.id.textAlarmToneSelected);
        TextView textTypeAlarmValue = (TextView) findViewById(R.id.textTypeAlarmValue);
        TextView textEditNameAlarm = (TextView) findViewById(R.id.textEditNameAlarm);
        TextView textSnoozeValue = (TextView) findViewById(R.id.textSnoozeValue);
        TextView textBtnVolValue = (TextView) findViewById(R.id.textBtnVolValue);
        RadioButton lightMuted = (RadioButton) findViewById(R.id.lightMuted);

        Calendar cal = Calendar.getInstance();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            timePickerAlarm.setHour(Constants.HOUR_INIT_ALARM_DEFAULT);
            timePickerAlarm.setMinute(Constants.MINUTES_INIT_ALARM_DEFAULT);
        } else {
            timePickerAlarm.setCurrentHour(Constants.HOUR_INIT_ALARM_DEFAULT);
            timePickerAlarm.setCurrentMinute(Constants.MINUTES_INIT_ALARM_DEFAULT);
        }

        // The object's time is the current moment. Only the picker shows the default hour and
        // minute, and saving reads the picker.
        a.setTime(new Time(cal.getTime().getTime()));

        setEnabledSensorLightCalibrate(false);

        a.setActionSensorLight(actionButton.muted);
        lightMuted.setChecked(true);
        renderLightAction(actionButton.muted);

        a.setActive(true);

        a.setCalibrateSensorLight(AlarmApp.getLightSensorDefaultValue(getApplicationContext()));

        // The calibration bar starts at the app's default light value, converted back to a bar
        // position.
        seekBarCalibrateLight.setProgress(getProgressValueCalibrateSensorLightToProgress(a.getCalibrateSensorLight(), seekBarCalibrateLight.getMax()));

        textAlarmToneSelected.setText(getDefaultRingToneTitle());

        a.setAlarmType(alarmType.sound);
        textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeSound));
        textTypeAlarmValue.setTag(alarmType.sound);

        a.setSound(new Sound());
        // The bar starts one step below its maximum, which maps to the highest volume. Example: a
        // maximum of 6 gives progress 5 and volume 6. A maximum of 1 or less is first reset to
        // SEEKBAR_MAX_PROGRESS.
        if (seekBarAlarmVolume.getMax() > 1) {
            seekBarAlarmVolume.setProgress(seekBarAlarmVolume.getMax() - 1);
            a.getSound().setVolume(seekBarAlarmVolume.getProgress() + 1);
        } else {
            seekBarAlarmVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);
            seekBarAlarmVolume.setProgress(seekBarAlarmVolume.getMax() - 1);
            a.getSound().setVolume(seekBarAlarmVolume.getProgress() + 1);
        }

        //add name alarm
        a.setName(getResources().getString(R.string.alarmText));
        textEditNameAlarm.setText(a.getName());

        a.setIntervalSnooze(Constants.INTERVAL_SNOOZE_DEFAULT);
        textSnoozeValue.setText(getTextSnooze(a.getIntervalSnooze()));
        textSnoozeValue.setTag(a.getIntervalSnooze());

        a.setActionVolumeButton(actionButton.none);
        textBtnVolValue.setText(getResources().getString(R.string.noneText));
        textBtnVolValue.setTag(actionButton.none);

        // The mode checkbox keeps whatever state generateClock gave it, and getAlarmFromScreen
        // reads it at save time.
        a.setAlarmClockDigital(false);

        return a;
    }

    /**
     * Applies the non-pro limits when IS_PRO is false. The light option is turned off and
     * disabled, snooze is fixed at 2 minutes with its row greyed and disabled, the four helper
     * sections are disabled, and the upgrade section is shown.
     */
    private void setDisabledProArea(){
        if (Constants.IS_PRO==false) {
            Switch switchLight = (Switch) findViewById(R.id.switchLight);
            setEnabledSensorLightCalibrate(false);
            switchLight.setChecked(false);
            switchLight.setEnabled(false);
            switchLight.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));

            TextView textSnooze = (TextView) findViewById(R.id.textSnooze);
            TextView textSnoozeValue = (TextView) findViewById(R.id.textSnoozeValue);
            LinearLayout linearSnooze = (LinearLayout) findViewById(R.id.linearSnooze);
            // The fixed 2-minute interval is written as the tag too, so getAlarmFromScreen saves
            // it.
            textSnoozeValue.setText(getTextSnooze(2));
            textSnoozeValue.setTag(2);

            textSnooze.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));
            textSnoozeValue.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));
            linearSnooze.setEnabled(false);

            settingDurationAlarm.setDisabledProArea();
            shakeDevice.setDisabledProArea();
            incrementalVolume.setDisabledProArea();
            cameraFlash.setDisabledProArea();

            getPro.setVisible();
        }
    }

    /**
     * Labels a snooze interval given in minutes. Example: 1 gives "1 minute", 5 gives "5 minutes",
     * 60 gives "1 hour" and 120 gives "2 hours". Whole hours are shown as hours.
     */
    private String getTextSnooze(int interval) {
        String textResult = "";
        String nameFormat = getResources().getString(R.string.minuteText);

        if (interval > 1) {
            nameFormat = getResources().getString(R.string.minutesText);
        }
        if (interval/60 == 1) {
            nameFormat = getResources().getString(R.string.hourText);
        }
        if (Util.isIntegerDivisible(interval, 60)) {
            int valueNewInterval = interval/60;
            nameFormat = getResources().getString(R.string.hourText);
            if (valueNewInterval > 1) {
                nameFormat = getResources().getString(R.string.hoursText);
            }
            interval = valueNewInterval;
        }

        textResult = interval + " " + nameFormat;
        return textResult;
    }

    /**
     * Reads the alarm with the given id from the SQLite service and writes it into every widget
     * and helper section. A missing alarm is returned as null and leaves the widgets as laid out.
     */
    private Alarm loadAlarm(int idAlarmLoad) {
        AlarmSQLiteService sqlDbService = new AlarmSQLiteService(getApplicationContext());
        Alarm a = sqlDbService.getAlarm(getApplicationContext(), idAlarmLoad);

        if (a != null)  {
            CheckBox checkRepeatWeek = (CheckBox) findViewById(R.id.checkRepeatWeek);
            Switch switchLight = (Switch) findViewById(R.id.switchLight);
            SeekBar seekBarCalibrateLight = (SeekBar) findViewById(R.id.seekBarCalibrateLight);
            TextView textAlarmToneSelected = (TextView) findViewById(R.id.textAlarmToneSelected);
            TextView textTypeAlarmValue = (TextView) findViewById(R.id.textTypeAlarmValue);
            TextView textEditNameAlarm = (TextView) findViewById(R.id.textEditNameAlarm);
            SeekBar seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
            TextView textSnoozeValue = (TextView) findViewById(R.id.textSnoozeValue);
            TextView textBtnVolValue = (TextView) findViewById(R.id.textBtnVolValue);
            RadioButton lightMuted = (RadioButton) findViewById(R.id.lightMuted);
            RadioButton lightSnooze = (RadioButton) findViewById(R.id.lightSnooze);
            CheckBox checkSelecttimePickerMode = (CheckBox) findViewById(R.id.checkSelecttimePickerMode);

            Calendar dateAlarm = Calendar.getInstance();

            Date dateAlarmTime = (Date) a.getTime();
            dateAlarm.setTime(dateAlarmTime);
            final int version = Build.VERSION.SDK_INT;
            int hour = dateAlarm.get(Calendar.HOUR_OF_DAY);
            int minute = dateAlarm.get(Calendar.MINUTE);

            checkSelecttimePickerMode.setChecked(a.isAlarmClockDigital());

            String typeVisualization = "clock";
            if (a.isAlarmClockDigital()) {
                typeVisualization = "spinner";
            }
            // When the settings hide the style selector, the global clock style overrides the
            // style saved with the alarm.
            Setting setting = AlarmApp.getAppSetting(this);
            if (setting != null) {
                if (VisibilitySelectorClockStyle.hide.equals(setting.getVisibilitySelectorClockStyle())) {
                    typeVisualization = "clock";
                    if (ClockStyle.digital.equals(setting.getClockStyle())) {
                        typeVisualization = "spinner";
                    }
                }
            }
            // The picker is rebuilt with the stored hour and minute, so the time shown matches the
            // alarm.
            generateClock(typeVisualization, hour, minute);
            if (a.isRepeatWeekly()) {
                checkRepeatWeek.setChecked(true);
            }

            seekBarCalibrateLight.setProgress(getProgressValueCalibrateSensorLightToProgress(a.getCalibrateSensorLight(), seekBarCalibrateLight.getMax()));

            if (a.isSensorLight() == true) {
                switchLight.setChecked(true);
                setEnabledSensorLightCalibrate(true);
            } else {
                switchLight.setChecked(false);
                setEnabledSensorLightCalibrate(false);
            }

            // The screen offers only muted and snooze for light, so a missing value or none is
            // shown as muted.
            if (a.getActionSensorLight() == null) {
                a.setActionSensorLight(actionButton.muted);
            }
            if (a.getActionSensorLight() == actionButton.none) {
                a.setActionSensorLight(actionButton.muted);
            }
            renderLightAction(a.getActionSensorLight());
            switch (a.getActionSensorLight()) {
                case none:
                    break;
                case muted:
                    lightMuted.setChecked(true);
                    break;
                case snooze:
                    lightSnooze.setChecked(true);
                    break;
            }

            // The label starts with the default tone's title. A stored tone with a non-empty title
            // replaces it and becomes ringtoneSelected. Without one, ringtoneSelected stays null
            // and saving falls back to the default tone.
            textAlarmToneSelected.setText(getDefaultRingToneTitle());
            if (a.getRingotoneData() != null && !("".equals(a.getRingotoneData().getTitle()))) {
                textAlarmToneSelected.setText(a.getRingotoneData().getTitle());
                this.ringtoneSelected = a.getRingotoneData();
            }

            // A missing type is treated as sound, so the switch below always sets a label and a
            // tag.
            if (a.getAlarmType() == null) {
                a.setAlarmType(alarmType.sound);
            }
            switch (a.getAlarmType()) {
                case sound:
                    textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeSound));
                    textTypeAlarmValue.setTag(alarmType.sound);
                    break;
                case vibrate:
                    textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeVibration));
                    textTypeAlarmValue.setTag(alarmType.vibrate);
                    break;
                case soundAndVibrate:
                    textTypeAlarmValue.setText(getResources().getString(R.string.AlarmTypeSoundAndVibration));
                    textTypeAlarmValue.setTag(alarmType.soundAndVibrate);
                    break;
            }

            // A stored volume is shown as volume - 1: volume 5 gives progress 4. An alarm without
            // sound gets the near-maximum default, as for a new alarm.
            if (a.getSound() == null) {
                a.setSound(new Sound());
                if (seekBarAlarmVolume.getMax() > 1) {
                    seekBarAlarmVolume.setProgress(seekBarAlarmVolume.getMax() - 1);
                    a.getSound().setVolume(seekBarAlarmVolume.getProgress() + 1);
                } else {
                    seekBarAlarmVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);
                    seekBarAlarmVolume.setProgress(seekBarAlarmVolume.getMax() - 1);
                    a.getSound().setVolume(seekBarAlarmVolume.getProgress() + 1);
                }
            } else {
                seekBarAlarmVolume.setProgress(a.getSound().getVolume() - 1);
            }

            // An empty stored name is shown as the default alarm text.
            if (a.getName() == null || a.getName().length() == 0) {
                a.setName(getResources().getString(R.string.alarmText));
            }
            textEditNameAlarm.setText(a.getName());

            // A stored snooze of 0 is replaced by the default interval before it is labelled and
            // tagged.
            if (a.getIntervalSnooze() == 0) {
                a.setIntervalSnooze(Constants.INTERVAL_SNOOZE_DEFAULT);
            }
            textSnoozeValue.setText(getTextSnooze(a.getIntervalSnooze()));
            textSnoozeValue.setTag(a.getIntervalSnooze());

            // A missing volume button action becomes none, which sets the none label and tag.
            if (a.getActionVolumeButton() == null) {
                a.setActionVolumeButton(actionButton.none);
            }
            switch (a.getActionVolumeButton()) {
                case none:
                    textBtnVolValue.setText(getResources().getString(R.string.noneText));
                    textBtnVolValue.setTag(actionButton.none);
                    break;
                case muted:
                    textBtnVolValue.setText(getResources().getString(R.string.muteText));
                    textBtnVolValue.setTag(actionButton.muted);
                    break;
                case snooze:
                    textBtnVolValue.setText(getResources().getString(R.string.snoozeText));
                    textBtnVolValue.setTag(actionButton.snooze);
                    break;
            }

            // Each section helper loads its own part of the stored alarm.
            shakeDevice.loadAlarm(a);
            settingDurationAlarm.loadData(a);
            incrementalVolume.loadData(a);
            cameraFlash.loadAlarm(a);
        }

        return a;
    }

    /**
     * Returns the service default tone's title, or the "no ringtone" text when there is no
     * default.
     */
    private String getDefaultRingToneTitle() {
        String textNotSound = this.getApplicationContext().getResources().getString(R.string.createAlarmNoRingotone);
        RingotoneData ringo = ringtoneService.getDefaultRingToneData(getApplicationContext());


        if (ringo != null) {
            textNotSound = ringo.getTitle();
        }

        return textNotSound;
    }

    /**
     * Enables or greys out the calibration bar, the action radios, the icon and the labels, and
     * shows or hides the info text. The light switch itself is left as it is.
     */
    private void setEnabledSensorLightCalibrate(boolean enabled) {
        SeekBar seekBarCalibrateLight = (SeekBar) findViewById(R.id.seekBarCalibrateLight);
        TextView textLightSensibility = (TextView) findViewById(R.id.textLightSensibility);
        TextView textLightSensibilityInfo = (TextView) findViewById(R.id.textLightSensibilityInfo);
        TextView textLightSensibilityAction  = (TextView) findViewById(R.id.textLightSensibilityAction );
        RadioButton lightMuted = (RadioButton) findViewById(R.id.lightMuted);
        RadioButton lightSnooze = (RadioButton) findViewById(R.id.lightSnooze);
        RadioGroup toggleMutedOrSnooze = (RadioGroup) findViewById(R.id.toggleMutedOrSnooze);
        ImageView imgLight = (ImageView) findViewById(R.id.imgLight);

        if (enabled) {
            seekBarCalibrateLight.setEnabled(true);
            textLightSensibility.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMain, null));
            textLightSensibilityAction.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMain, null));
            imgLight.setImageResource(R.drawable.light);
            lightMuted.setEnabled(true);
            lightSnooze.setEnabled(true);
            toggleMutedOrSnooze.setEnabled(true);
            textLightSensibilityInfo.setVisibility(View.VISIBLE);
        } else {
            seekBarCalibrateLight.setEnabled(false);
            imgLight.setImageResource(R.drawable.light_dis);
            textLightSensibility.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));
            textLightSensibilityAction.setTextColor(AndroidVersionUtil.getColor(getApplicationContext(), R.color.colorTextMainDis, null));
            lightMuted.setEnabled(false);
            lightSnooze.setEnabled(false);
            toggleMutedOrSnooze.setEnabled(false);
            textLightSensibilityInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the volume preview when the screen is no longer visible. A tone dialog's preview is
     * stopped by its own dismiss listener.
     */
    @Override
    public void onStop() {

        super.onStop();
        stopRingtoneVolume();
    }

    /**
     * Returns to the alarm list without saving anything. Back does the same.
     */
    public void onClickCancel(View view){
        Intent i=new Intent();
        i.setClass(getApplicationContext(), lorvavel.alarmClock.MainActivity.class);
        Bundle b=new Bundle();
        b.putString("section", "alarm");
        i.putExtras(b);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.setClass(this.getApplicationContext(),lorvavel.alarmClock.MainActivity.class);
        Bundle b=new Bundle();
        b.putString("section", "alarm");
        i.putExtras(b);
        startActivity(i);
        finish();
    }

    /**
     * Releases the camera flash helper and the billing service created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraFlash.destroy();
        alarmBillingService.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
