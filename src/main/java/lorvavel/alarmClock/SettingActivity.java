/*
 * Settings screen that reads the stored Setting through AlarmApp, shows it in radio groups, seek
 * bars, text rows and pickers, and writes each user change straight back through AlarmApp setters.
 * onCreate looks up every view, attaches all listeners and only then calls loadSetting, which is
 * rerun after a reset to defaults; the render methods only update info text, while the save
 * methods persist values. The timer volume seek bar plays a preview ringtone through one shared
 * RingtoneService and keeps it in the bar's tag. That preview is stopped by the next change, by
 * focus loss (including a touch outside the bar, via dispatchTouchEvent) or by onStop. Three timer
 * presets are edited in a dialog of number pickers and stored as a list of three DefaultValueTimer
 * entries.
 */
package lorvavel.alarmClock;

import lorvavel.alarm.AlarmRunner;
import lorvavel.alarm.Manager;
import lorvavel.alarmClock.lightSensor.LightSensorAdjustment;
import lorvavel.cons.Constants;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.ClockStyle;
import lorvavel.entities.DefaultValueTimer;
import lorvavel.entities.DefaultValuesTimer;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.Setting;
import lorvavel.entities.Sound;
import lorvavel.entities.VisibilitySelectorClockStyle;
import lorvavel.ringtone.RingtoneService;
import lorvavel.themes.Themes;
import lorvavel.util.AndroidVersionUtil;
import lorvavel.util.Tone;
import lorvavel.util.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the looked-up views as fields so the listeners and the load, render and save helpers can
 * reach them after onCreate has finished.
 */
public class SettingActivity extends AppCompatActivity {

    RadioGroup clockFormatRd;
    RadioGroup settingDefaultStyleClockRd;
    RadioGroup selectorStyleClockHideRd;
    /**
     * Despite its name, this view receives the clock format info text written by
     * renderClockFormat.
     */
    TextView textLightSensibilityInfo;
    TextView textSelectorStyleVisibilityInfo;
    TextView textStyleClockInfo;
    LinearLayout linearStyleClockDefault;
    LinearLayout linearStyleClockChoice;
    LinearLayout linearStartWeek;
    TextView lbGeneralSettingTitle;
    LinearLayout linearTimerTone;
    TextView lbTitleAlarms;

    TextView textTimerTone;
    TextView textTimerToneSelected;

    /**
     * Tone selector helper for the timer tone row; it also receives the permission and activity
     * results forwarded at the end of this class.
     */
    Tone tone;

    Button btnResetSetting;
    ScrollView scrollViewSetting;

    Button btnSettingCalibratingLightSensor;
    Button btnSettingApplySensorValueAllAlarms;

    SeekBar seekSettingCalibrateLightSupport;
    View separatorSettingLightSensorValue;
    LinearLayout linearDefaultLightSensorValue;

    LightSensorAdjustment lightSensorAdjustment;
    /**
     * Its tag holds the preview Ringtone currently playing, which the change listener and
     * stopRingtoneVolume stop before anything replaces it.
     */
    SeekBar seekBarTimerVolume; // Indicate the current Timer tone volume
    TextView preSetTimer1;
    TextView preSetTimer2;
    TextView preSetTimer3;

    LinearLayout linearTheme;

    /**
     * Shared by the volume preview listener and stopRingtoneVolume, so every preview is stopped
     * through the same service that started it.
     */
    RingtoneService ringtoneService = null; // Save the current ringtoneService instance

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every view field is looked up here, before any listener or loadSetting touches it; an id
        // missing from activity_setting would leave the field null and throw at first use.
        clockFormatRd = (RadioGroup) findViewById(R.id.clockFormatRd);

        settingDefaultStyleClockRd = (RadioGroup) findViewById(R.id.settingDefaultStyleClockRd);

        selectorStyleClockHideRd = (RadioGroup) findViewById(R.id.selectorStyleClockHideRd);

        textLightSensibilityInfo = (TextView) findViewById(R.id.textLightSensibilityInfo);

        textSelectorStyleVisibilityInfo = (TextView) findViewById(R.id.textSelectorStyleVisibilityInfo);

        textStyleClockInfo = (TextView) findViewById(R.id.textStyleClockInfo);

        linearStyleClockDefault = (LinearLayout) findViewById(R.id.linearStyleClockDefault);

        linearStyleClockChoice = (LinearLayout) findViewById(R.id.linearStyleClockChoice);

        linearStartWeek = (LinearLayout)findViewById(R.id.linearStartWeek);

        lbGeneralSettingTitle = (TextView) findViewById(R.id.lbGeneralSettingTitle);

        lbTitleAlarms = (TextView) findViewById(R.id.lbTitleAlarms);

        linearTimerTone = (LinearLayout)findViewById(R.id.linearTimerTone);
        textTimerTone = (TextView) findViewById(R.id.textTimerTone);
        textTimerToneSelected = (TextView ) findViewById(R.id.textTimerToneSelected);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the paint flags already set on the title and only
        // adds the underline.
        lbGeneralSettingTitle.setPaintFlags(lbGeneralSettingTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        lbTitleAlarms.setPaintFlags(lbTitleAlarms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        btnResetSetting = (Button)findViewById(R.id.btnResetSetting);

        scrollViewSetting = (ScrollView)findViewById(R.id.scrollViewSetting);


        linearDefaultLightSensorValue = (LinearLayout)findViewById(R.id.linearDefaultLightSensorValue);
        btnSettingCalibratingLightSensor = (Button)findViewById(R.id.btnSettingCalibratingLightSensor);

        btnSettingApplySensorValueAllAlarms = (Button)findViewById(R.id.btnSettingApplySensorValueAllAlarms);
        seekSettingCalibrateLightSupport = (SeekBar)findViewById(R.id.seekSettingCalibrateLightSupport);
        separatorSettingLightSensorValue = findViewById(R.id.separatorSettingLightSensorValue);

        seekBarTimerVolume = (SeekBar)findViewById(R.id.seekBarTimerVolume);

        // Calibration progress runs from 0 to SEEKBAR_MAX_PROGRESS; Util converts between that
        // range and the stored sensor value using this max, so it must be set before loadSetting
        // places the progress.
        seekSettingCalibrateLightSupport.setMax(Constants.SEEKBAR_MAX_PROGRESS);

        linearTheme = (LinearLayout)findViewById(R.id.linearTheme);

        preSetTimer1 = (TextView)findViewById(R.id.preSetTimer1);
        preSetTimer2 = (TextView)findViewById(R.id.preSetTimer2);
        preSetTimer3 = (TextView)findViewById(R.id.preSetTimer3);

        // The default light sensor value section is hidden
        linearDefaultLightSensorValue.setVisibility(View.GONE);
        separatorSettingLightSensorValue.setVisibility(View.GONE);

        tone = new Tone(this, linearTimerTone, null);

        // One RingtoneService obtained from an AlarmRunner built with only the application
        // context; it plays and stops every volume preview on this screen.
        ringtoneService = (new AlarmRunner(null, getApplicationContext())).createRingtoneService();

        linearTimerTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showToneSelector();
            }
        });
        // Starting max, replaced just below by the alarm stream's range when the AudioManager
        // query succeeds.
        seekBarTimerVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);
        try {
            AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Bar positions sit one below the volume: with a stream maximum of 7 the max becomes
            // 6, and positions 0..6 stand for volumes 1..7, since the listener adds 1 back and
            // loadSetting subtracts 1.
            if( maxVolume > 0 ){

                maxVolume -=1; // The seekBar indicator starts in 0 position
            }else {
                seekBarTimerVolume.setMax(Constants.SEEKBAR_MAX_PROGRESS);
            }
            seekBarTimerVolume.setMax(maxVolume);
        }catch (Exception er){
            Log.e("AlarmSoundingActivity", Log.getStackTraceString(er) );
        }
        // Making the bar focusable lets it hold focus after a drag, which is what allows losing
        // focus to stop the preview.
        seekBarTimerVolume.setEnabled(true);
        seekBarTimerVolume.setFocusable(true);
        seekBarTimerVolume.setFocusableInTouchMode(true);
        seekBarTimerVolume.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                    // Focus leaves the bar when another view takes it or when dispatchTouchEvent
                    // clears it after a touch outside; either way the playing preview is stopped.
                    if ( !hasFocus ){
                        stopRingtoneVolume();
                    }
            }
        });
        seekBarTimerVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only between the start and the end of a user drag, so the setProgress call in
            // loadSetting neither plays a preview nor saves a volume.
            boolean touch = false;
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touch = false;
                // Taking focus at the end of a drag arms the focus listener above, which stops the
                // preview once focus moves away.
                seekBar.requestFocus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                touch = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {


                if ( touch ){

                    // Each change first stops the preview kept in the tag, so a drag across
                    // several positions never plays tones on top of each other.
                    if ( seekBar.getTag() != null &&
                            seekBar.getTag() instanceof Ringtone
                    ){
                        // Stop the ringtone still playing from the previous change
                        Ringtone ringTone = (Ringtone)seekBar.getTag();;
                        if ( ringTone != null ) {
                            ringtoneService.stopRingoTone(getApplicationContext(), ringTone);
                        }
                    }

                    // Play the Sound ringtone
                    RingotoneData ringotoneData = AlarmApp.getTimerTone(getApplicationContext());
                    // With no timer tone saved yet, the first ringtone returned by the service
                    // (index 0) is previewed instead.
                    if ( ringotoneData == null ){
                        ringotoneData = new RingotoneData();
                        ringotoneData.setUri( ringtoneService.getRingoTone(getApplicationContext(), 0).getUri()  );
                    }
                    Sound sound = new Sound();
                    // Converts the 0-based position back to a volume: position 3 plays and saves
                    // volume 4.
                    progress +=1; // An extra 1
                    sound.setVolume( progress );
                    // Gradual increase is switched off so the preview plays at the chosen volume
                    // from its start.
                    sound.setIncreaseGraduallyVolume(false);

                    // Play the new ringtone and save in buffer until next seekBar event launch
                    Ringtone ringtone = ringtoneService.playRingoTone(getApplicationContext(), ringotoneData.getUri(), Constants.SECONDS_TO_STOP_TEST_RINGTONE, sound);
                    seekBar.setTag(ringtone);

                    saveTimerVolume(progress); // We need a +1 from original seekBar indicator (starts in 0 position)
                }

            }
        });



        seekSettingCalibrateLightSupport.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Same drag guard as on the volume bar: only user drags store a value, while the
            // setProgress calls from loadSetting and from the calibration callback do not.
            boolean touch = false;
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touch = false;
                seekBar.requestFocus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                touch = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if ( touch ){
                    // Only when user is touching
                    long calibrateSensorLight = Util.getValueCalibrateSensorLight( seekSettingCalibrateLightSupport.getProgress(), seekSettingCalibrateLightSupport.getMax());
                    AlarmApp.setLightSensorDefaultValue(getApplicationContext(),calibrateSensorLight);
                }

            }
        });


        if (AndroidVersionUtil.currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Dont allow changing style clock for old android version
            linearStyleClockDefault.setVisibility(View.GONE);
            linearStyleClockChoice.setVisibility(View.GONE);
        }

        //on preSetTimer event
       preSetTimer1.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The position 1..3 picks which preset row and which list entry the dialog edits.
               setPresetTimer(1);
           }
       });

        preSetTimer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPresetTimer(2);
            }
        });

        preSetTimer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPresetTimer(3);
            }
        });

        btnSettingApplySensorValueAllAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This will add a light sensor value to all alarms
                // Check that user is sure to proceed
                showApplyAllAlarmsLightValue();
            }
        });

        // This button will show a sensor calibration for the light sensor
        btnSettingCalibratingLightSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 try{
                     // Errors while building or showing the calibration dialog are logged instead
                     // of ending the activity.
                     showLightSensorAdjustment();
                 }catch (Exception e){
                     Log.e("SettingAlarm", e.getMessage());
                 }
            }
        });
        btnResetSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored defaults are written only after the user confirms in the dialog.
                confirmResetSetting(view);
            }
        });
        selectorStyleClockHideRd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Save runs before render; when the group is cleared the id is -1 and neither case
                // runs, so nothing is stored.
                switch (i){
                    case R.id.selectorStyleClockHide:
                        saveVisibilitySelectorStyleClock(VisibilitySelectorClockStyle.hide);
                        renderHideStyleClockSelector(VisibilitySelectorClockStyle.hide);
                        break;
                    case R.id.selectorStyleClockShow:
                        saveVisibilitySelectorStyleClock(VisibilitySelectorClockStyle.show);
                        renderHideStyleClockSelector(VisibilitySelectorClockStyle.show);
                        break;

                }
            }
        });
        settingDefaultStyleClockRd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                switch (i){
                    case R.id.settingDefaultStyleClockDigital:
                        saveClockStyle(ClockStyle.digital);
                        renderStyleClock(ClockStyle.digital);
                        break;
                    case R.id.settingDefaultStyleClockAnalogical:
                        saveClockStyle(ClockStyle.analog);
                        renderStyleClock(ClockStyle.analog);
                        break;

                }
            }
        });
        clockFormatRd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Here render runs before save; the order has no effect because render only
                // changes the info text.
                switch (i){
                    case R.id.clock12h:
                        renderClockFormat(ClockFormat.twelve);
                        saveClockFormat(ClockFormat.twelve);
                        break;

                    case R.id.clock24h:
                        renderClockFormat(ClockFormat.twentyFour);
                        saveClockFormat(ClockFormat.twentyFour);
                        break;

                }
            }
        });

        linearTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The tag on the theme text holds the theme number last set by renderTheme and is
                // used to preselect the matching dialog row.
                final TextView textThemeValue = (TextView) findViewById(R.id.textThemeValue);
                List<CharSequence> list = new ArrayList<CharSequence>();
                list.add(SettingActivity.this.getResources().getString(R.string.themeDefault));
                list.add(SettingActivity.this.getResources().getString(R.string.themeSmart));

                // Row index and theme number are treated as the same value: the tag is used as the
                // preselected row and the accepted row is saved as the theme.
                CharSequence[] items = list.toArray(new CharSequence[list.size()]);

                int selected = 0;

                if ( textThemeValue.getTag() != null ){
                    try{
                        selected = (Integer) textThemeValue.getTag();
                    }catch (Exception e){
                        selected = 0;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                builder.setSingleChoiceItems(items, selected, null)
                                .setPositiveButton( view.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Accept
                                        AlertDialog alert = (AlertDialog) dialog;
                                        // getCheckedItemPosition gives the highlighted row; only 0
                                        // and 1 are handled, so any other position just closes the
                                        // dialog.
                                        int selectedTheme = alert.getListView().getCheckedItemPosition();

                                        switch (selectedTheme){
                                            case 0:
                                                renderTheme(selectedTheme);
                                                saveTheme(selectedTheme);
                                                break;
                                            case 1:
                                                renderTheme(selectedTheme);
                                                saveTheme(selectedTheme);
                                                break;
                                        }

                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(view.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel
                                dialog.dismiss();
                            }

                        })
                        .setTitle( view.getContext().getResources().getString(R.string.theme));
                        AlertDialog alert = builder.create();
                        alert.show();


            }
        });

        linearStartWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same pattern as the theme dialog but with eight rows: 0 is the default entry and
                // 1..7 are Sunday..Saturday, matching the cases in renderFirstDayOfWeek.
                final TextView textStartWeekValue = (TextView) findViewById(R.id.textStartWeekValue);
                List<CharSequence> list = new ArrayList<CharSequence>();
                list.add(SettingActivity.this.getResources().getString(R.string.weekStartDefault));
                list.add(SettingActivity.this.getResources().getString(R.string.Sunday));
                list.add(SettingActivity.this.getResources().getString(R.string.Moday));
                list.add(SettingActivity.this.getResources().getString(R.string.Tuesday));
                list.add(SettingActivity.this.getResources().getString(R.string.Wednesday));
                list.add(SettingActivity.this.getResources().getString(R.string.Thursday));
                list.add(SettingActivity.this.getResources().getString(R.string.Friday));
                list.add(SettingActivity.this.getResources().getString(R.string.Saturday));

                CharSequence[] items = list.toArray(new CharSequence[list.size()]);

                int selected = 0;

                if ( textStartWeekValue.getTag() != null ){
                    try{
                        selected = (Integer) textStartWeekValue.getTag();
                    }catch (Exception e){
                        selected = 0;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                builder.setSingleChoiceItems(items, selected, null)
                                .setPositiveButton( view.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Accept
                                        AlertDialog alert = (AlertDialog) dialog;
                                        // Every case 0..7 does the same thing, showing and saving
                                        // the row index as the first day of the week; -1 or any
                                        // other value only closes the dialog.
                                        int selectedWeekDay = alert.getListView().getCheckedItemPosition();

                                        switch (selectedWeekDay){
                                            case 0:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 1:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 2:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 3:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 4:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 5:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 6:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                            case 7:
                                                renderFirstDayOfWeek(selectedWeekDay);
                                                saveFirstDayOfWeek(selectedWeekDay);
                                                break;
                                        }

                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(view.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Cancel
                                dialog.dismiss();
                            }

                        })
                        .setTitle( view.getContext().getResources().getString(R.string.weekStartOn));
                        AlertDialog alert = builder.create();
                        alert.show();


            }
        });


        // Load Setting
        loadSetting();
        // The cast requires the scroll view's parent to be a RelativeLayout, otherwise it throws;
        // its margins are then set to zero after loading.
        RelativeLayout.LayoutParams buttonLayout = (RelativeLayout.LayoutParams) scrollViewSetting.getLayoutParams();
        buttonLayout.setMargins(0, 0, 0, 0);

        scrollViewSetting.setLayoutParams(buttonLayout);

    }

    /**
     * Stops the preview left in the volume bar's tag, if there is one; the tag itself is left set
     * after stopping.
     */
    private void stopRingtoneVolume(){

        if ( seekBarTimerVolume.getTag() != null &&
                seekBarTimerVolume.getTag() instanceof Ringtone ){
            // Stop the ringtone still playing from the volume seekBar
            Ringtone ringTone = (Ringtone)seekBarTimerVolume.getTag();;
            if ( ringTone != null ) {
                ringtoneService.stopRingoTone(getApplicationContext(), ringTone);
            }
        }
    }
    /**
     * Sets a fresh listener each time the row is tapped, then shows the picker; the picked tone
     * reaches saveTimerTone.
     */
    private void showToneSelector(){

        // Display the ringtone selector and save the chosen tone
        tone.setToneListener( new Tone.ToneListener() {
            @Override
            public void onToneSelected(RingotoneData ringotoneData) {

                saveTimerTone(ringotoneData);

            }
        });
        tone.showToneSelector(null, false);

    }
    /**
     * A null selection is ignored; otherwise the tone is stored as the timer tone and its title is
     * shown on the row.
     */
    private void saveTimerTone(RingotoneData ringotoneData){

        if ( ringotoneData != null ){

            AlarmApp.setTimerTone(SettingActivity.this, ringotoneData);
            textTimerToneSelected.setText( ringotoneData.getTitle() );

        }

    }
    /**
     * Receives the 1-based volume already shifted by the listener, not the raw bar position.
     */
    private void saveTimerVolume(int timerVolume){
        AlarmApp.setTimerVolume(getApplicationContext(), timerVolume);
    }
    /**
     * Asks for confirmation, then saves the calibration bar's value as read at the moment Accept
     * is pressed through Manager.saveLightSensor; Cancel only closes the dialog.
     */
    private void showApplyAllAlarmsLightValue(){


        // This will add a light sensor value to all alarms
        // Check that user is sure to proceed
        try{
            android.app.AlertDialog.Builder alertSure=new android.app.AlertDialog.Builder(SettingActivity.this);
            alertSure.setMessage( getApplicationContext().getResources().getString(R.string.confirmAutoLightSensor2));
            alertSure.setPositiveButton(getApplicationContext().getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long calibrateSensorLight = Util.getValueCalibrateSensorLight(seekSettingCalibrateLightSupport.getProgress(), seekSettingCalibrateLightSupport.getMax());
                    Manager.saveLightSensor( getApplicationContext(), calibrateSensorLight);
                    dialog.dismiss();
                }
            });
            alertSure.setNegativeButton(getApplicationContext().getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertSure.show();

        }catch (Exception e){
            Log.e("SettingAlarm", e.getMessage());
        }


    }

    private void showLightSensorAdjustment(){

        // A new LightSensorAdjustment is created on each tap and kept in the field, replacing any
        // earlier one.
        lightSensorAdjustment = new LightSensorAdjustment(SettingActivity.this, true);
        lightSensorAdjustment.setCustomObjectListener(new LightSensorAdjustment.LightSensorAdjustmentListener() {

            @Override
            public void onSensorCalibrate(long calibrateSensorLightComputed) {
                // Set the computed light sensor value calculated in order to save value into default Value in settings
                AlarmApp.setLightSensorDefaultValue(SettingActivity.this.getApplicationContext(), calibrateSensorLightComputed);

                // Moves the bar to the progress matching the computed value with the inverse Util
                // conversion; since no drag is in progress the bar's listener does not save a
                // second time.
                seekSettingCalibrateLightSupport.setProgress( Util.getProgressValueCalibrateSensorLightToProgress(calibrateSensorLightComputed, seekSettingCalibrateLightSupport.getMax()) );

            }
        });
        lightSensorAdjustment.Show();
    }

    private void setPresetTimer(int position){
        // Show a DialogWindow with numberPicker preset to be saved
        if (position == 1){
            // Positions other than 1..3 fall through every branch and open no dialog.
            showPresetTimer(position, preSetTimer1);
        }else if ( position == 2  ){
            showPresetTimer(position, preSetTimer2);
        }else if ( position == 3 ){
            showPresetTimer(position,preSetTimer3);
        }
    }
    /**
     * Reads the stored presets, changes the one at position (1..3 map to list indexes 0..2),
     * updates its row text and stores a new DefaultValuesTimer; nothing is saved or shown when the
     * stored list is missing or has fewer than three entries.
     */
    private void savePreSetValues(int hour, int minute, int second, int position){

        DefaultValuesTimer defaultTimer = AlarmApp.getDefaultTimerValues(this);
        if ( defaultTimer != null &&
                defaultTimer.getListDefaultValuesTimer() != null &&
                defaultTimer.getListDefaultValuesTimer().size() > 2
        ){


            DefaultValueTimer preset1 = defaultTimer.getListDefaultValuesTimer().get(0);
            DefaultValueTimer preset2 = defaultTimer.getListDefaultValuesTimer().get(1);
            DefaultValueTimer preset3 = defaultTimer.getListDefaultValuesTimer().get(2);

            if (position == 1){
                preset1.setDefaultHour(hour);
                preset1.setDefaultMinutes(minute);
                preset1.setDefaultSeconds(second);

                preSetTimer1.setText( getDefaultValueFormat(preset1) );

            }else if (position == 2){
                preset2.setDefaultHour(hour);
                preset2.setDefaultMinutes(minute);
                preset2.setDefaultSeconds(second);

                preSetTimer2.setText( getDefaultValueFormat(preset2) );

            }else  if (position == 3){
                preset3.setDefaultHour(hour);
                preset3.setDefaultMinutes(minute);
                preset3.setDefaultSeconds(second);
                preSetTimer3.setText( getDefaultValueFormat(preset3) );
            }

            // The list written back holds exactly the first three stored entries, with only the
            // chosen one changed.
            List<DefaultValueTimer> list = new ArrayList<>();
            list.add(preset1);
            list.add(preset2);
            list.add(preset3);

            // Now save the preset values
            DefaultValuesTimer defaultValuesTimer = new DefaultValuesTimer();
            defaultValuesTimer.setListDefaultValuesTimer(list);
            AlarmApp.setDefaultTimerValues(this, defaultValuesTimer);

        }


    }
    /**
     * Builds the hours, minutes and seconds dialog, prefills it from the row's current HH:MM:SS
     * text and hands the values to savePreSetValues on Accept.
     */
    private void showPresetTimer(final int position, TextView presetTimerField){

        // Display the AlertDialog with numbers and display saved preset values
        AlertDialog.Builder  builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The pickers are found again through the dialog when Accept is pressed, so their
                // values at that moment are what gets saved.
                final AlertDialog aDialog = (AlertDialog) dialog; // get a reference to window

                NumberPicker hour = (NumberPicker) aDialog.findViewById(R.id.selectHoursSetting);
                NumberPicker minute = (NumberPicker) aDialog.findViewById(R.id.selectMinutesSetting);
                NumberPicker second = (NumberPicker) aDialog.findViewById(R.id.selectSecondsSetting);

                int hourValue = hour.getValue();
                int minValue = minute.getValue();
                int secondValue = second.getValue();

                // Now create a new value of preset value for the corresponding number
                savePreSetValues(hourValue, minValue, secondValue, position);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Inflated without a parent because setView makes the dialog its host.
        View view = getLayoutInflater().inflate(R.layout.time_selector, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);

        // Select the TimerPicker Hour, minutes and seconds
        NumberPicker hour = (NumberPicker) view.findViewById(R.id.selectHoursSetting);
        NumberPicker minute = (NumberPicker) view.findViewById(R.id.selectMinutesSetting);
        NumberPicker second = (NumberPicker) view.findViewById(R.id.selectSecondsSetting);

        // Ranges are set before the setValue calls below because NumberPicker keeps its value
        // within min and max; hours allow 0..99, minutes and seconds 0..59.
        hour.setMaxValue(99);
        hour.setMinValue(0);
        minute.setMaxValue(59);
        minute.setMinValue(0);
        second.setMaxValue(59);
        second.setMinValue(0);

        // Get values
        String valueDefaultSetting = presetTimerField.getText().toString();
        // Row text "01:30:00" splits into 1, 30 and 0; an empty row text gives a single empty
        // piece, parseInt throws, the error is logged and all pickers stay at 0, as they also do
        // when fewer than three pieces exist.
        String[] valueSplitSettingArray = valueDefaultSetting.split(":");

        try{

            if (valueSplitSettingArray.length > 0) {
                int valueDefaultSettingHour = Integer.parseInt(valueSplitSettingArray[0]);
                int valueDefaultSettingMinute = Integer.parseInt(valueSplitSettingArray[1]);
                int valueDefaultSettingSecond = Integer.parseInt(valueSplitSettingArray[2]);

                hour.setValue(valueDefaultSettingHour);
                minute.setValue(valueDefaultSettingMinute);
                second.setValue(valueDefaultSettingSecond);

            }
        }catch (Exception e){
            Log.e("Setting", Log.getStackTraceString(e));
        }

        // Each formatter pads to two digits, so 5 shows as 05, matching the row text format.
        hour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return  String.format("%02d", value);
            }
        });
        minute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return  String.format("%02d", value);
            }
        });
        second.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return  String.format("%02d", value);
            }
        });

        // Each picker gets the same three Util styling calls with this activity as the context.
        Util.set_numberpicker_text_colour(hour, true, this);
        Util.setNumberPickerDividerColour(hour, this);
        Util.set_color_button_picker(hour, this);
        Util.set_numberpicker_text_colour(minute, true, this);
        Util.setNumberPickerDividerColour(minute, this);
        Util.set_color_button_picker(minute, this);
        Util.set_numberpicker_text_colour(second, true, this);
        Util.setNumberPickerDividerColour(second, this);
        Util.set_color_button_picker(second, this);

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        } );
        dialog.show();

    }

    /**
     * Reset runs only when the user taps yes; no closes the dialog without changing anything.
     */
    private void confirmResetSetting(View view){

        // Confirmation before reset to original value
        new AlertDialog.Builder(this)
                .setMessage( getResources().getString(R.string.resetOriginValueSettingsConfirm) )
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        resetSetting();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }
    /**
     * Overwrites the stored Setting with AlarmApp's defaults, then loadSetting pushes them into
     * every widget, which also fires the radio listeners.
     */
    private void resetSetting(){

        AlarmApp.setAppSetting(this, AlarmApp.getDefaultSetting(this.getApplicationContext()));
        loadSetting(); // Reload setting
    }
    /**
     * Any value other than hide, null included, is saved as shown.
     */
    private void saveVisibilitySelectorStyleClock(VisibilitySelectorClockStyle visibilitySelectorClockStyle){
        if ( VisibilitySelectorClockStyle.hide.equals(visibilitySelectorClockStyle) ){

            // Save selector style clock visibility hide
            AlarmApp.setSelectorStyleClockHide(this, true);

        }else{
            // Save selector style clock visibility show
            AlarmApp.setSelectorStyleClockHide(this, false);
        }
    }
    /**
     * Any value but twelve, null included, saves the 24-hour format.
     */
    private void saveClockFormat(ClockFormat clockFormat){
        if ( ClockFormat.twelve.equals(clockFormat) ){

            // Save twelve format
            AlarmApp.setClock24H(this, false);

        }else{
            // Save twentyFour format

            AlarmApp.setClock24H(this, true);
        }
    }
    /**
     * Any value but digital, null included, saves the analog style.
     */
    private void saveClockStyle(ClockStyle clockStyle){
        if ( ClockStyle.digital.equals(clockStyle) ){

            // Save clockStyle digital
            AlarmApp.setClockDigital( this, true);

        }else{
            // Save clockStyle analog
            AlarmApp.setClockDigital(this, false);
        }
    }
    private void saveTheme(int theme){
        AlarmApp.setTheme(this, theme);
    }


    /**
     * Stores the dialog row index unchanged: 0 for the default entry, 1..7 for Sunday..Saturday.
     */
    private void saveFirstDayOfWeek( int firstDayOfWeek ){
        AlarmApp.setFirstDayOfWeek( this, firstDayOfWeek);
    }

    /**
     * Pushes the stored Setting into every widget; the Setting must not be null. Because the radio
     * listeners are attached before this runs, each check call that changes a selection also runs
     * that group's save and render with the value just read.
     */
    private void loadSetting(){
        Setting setting = AlarmApp.getAppSetting(this);

        // Format clock
        if ( ClockFormat.twentyFour.equals(setting.getClockFormat()) ) {
            clockFormatRd.check(R.id.clock24h);
        }else{
            // Default clock
            clockFormatRd.check(R.id.clock12h);
        }
        // For a null or unknown format the radio shows 12h, but the info text is left as it was.
        renderClockFormat( setting.getClockFormat() );

        // Default Style Clock and visibility
        if ( ClockStyle.analog.equals(setting.getClockStyle()) ) {
            settingDefaultStyleClockRd.check(R.id.settingDefaultStyleClockAnalogical);
            renderStyleClock( ClockStyle.analog );
        }else{
            // Default style clock
            settingDefaultStyleClockRd.check(R.id.settingDefaultStyleClockDigital);
            renderStyleClock( ClockStyle.digital );
        }

        if ( VisibilitySelectorClockStyle.hide.equals(setting.getVisibilitySelectorClockStyle() )){
            selectorStyleClockHideRd.check(R.id.selectorStyleClockHide);
        }else{
            selectorStyleClockHideRd.check(R.id.selectorStyleClockShow);
        }

        renderHideStyleClockSelector(setting.getVisibilitySelectorClockStyle() );

        // Render first day of week
        renderFirstDayOfWeek( setting.getFirstDayOfWeek() );

        // Theme
        renderTheme( setting.getThemes().getTheme() );

        // Load default light sensor value
        long defaultLightSensorValue = setting.getDefaultLightSensorValue();
        // The stored sensor value is turned back into a bar position using the bar's current max.
        seekSettingCalibrateLightSupport.setProgress( Util.getProgressValueCalibrateSensorLightToProgress(defaultLightSensorValue, seekSettingCalibrateLightSupport.getMax() ) );

        // Load timer Tone and selected timer Tone
        if ( setting.getRingotoneDataTimer() != null ) {
            textTimerToneSelected.setText(setting.getRingotoneDataTimer().getTitle());
            tone.setRingtoneSelected(setting.getRingotoneDataTimer());
        }

        // Stored volume 5 becomes position 4, undoing the +1 added in the volume listener; the
        // touch guard keeps this call from playing a preview.
        seekBarTimerVolume.setProgress( setting.getTimerVolume() - 1);

        // Load presets values
        DefaultValuesTimer defaultSettings = setting.getDefaultValuesTimer();
        // Preset rows are filled only when at least three presets are stored, the same rule
        // savePreSetValues uses.
        if ( defaultSettings != null &&
                defaultSettings.getListDefaultValuesTimer() != null &&
                defaultSettings.getListDefaultValuesTimer().size() > 2
        ){
            preSetTimer1.setText( getDefaultValueFormat(defaultSettings.getListDefaultValuesTimer().get(0)) );
            preSetTimer2.setText( getDefaultValueFormat(defaultSettings.getListDefaultValuesTimer().get(1)) );
            preSetTimer3.setText( getDefaultValueFormat(defaultSettings.getListDefaultValuesTimer().get(2)) );
        }
    }

    /**
     * Zero-pads each field to two digits: 1 h, 5 min and 0 s give "01:05:00", the form
     * showPresetTimer parses back; a null preset gives an empty string.
     */
    private String getDefaultValueFormat(DefaultValueTimer defaultValueTimer){
        String response = "";

        if ( defaultValueTimer != null ) {

            String hours = String.format("%1$02d",defaultValueTimer.getDefaultHour() );
            String minutes = String.format("%1$02d",defaultValueTimer.getDefaultMinutes() );
            String seconds = String.format("%1$02d",defaultValueTimer.getDefaultSeconds() );

            response = hours+":"+minutes+":"+seconds;
        }

        return response;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // On a finger-down outside the focused SeekBar its focus is cleared, so the volume bar's
        // focus listener stops the preview; raw screen coordinates are compared with the bar's
        // global visible rect, and the event is always dispatched as usual afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v != null &&
                    ( v instanceof SeekBar)){

                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * Shows the theme name and stores the number in the tag for the dialog's preselection; an
     * unknown number shows the default name but keeps that unknown number in the tag.
     */
    private void renderTheme(int theme ){
        TextView textThemeValue = (TextView) findViewById(R.id.textThemeValue);


        if ( Themes.Default.getTheme() == theme ) {

            textThemeValue.setText( Themes.Default.getNameTheme(getApplicationContext()));
            textThemeValue.setTag( theme );
        }else if ( Themes.Smart.getTheme() == theme ){
            textThemeValue.setText( Themes.Smart.getNameTheme(getApplicationContext()));
            textThemeValue.setTag( theme );
        }else{
            textThemeValue.setText( Themes.Default.getNameTheme(getApplicationContext()));
            textThemeValue.setTag( theme );
        }
    }
    /**
     * 0 shows the default info text and 1..7 show Sunday..Saturday; any other value leaves both
     * the text and the tag as they were.
     */
    private void renderFirstDayOfWeek( int firstDayOfWeek ){
        TextView textStartWeekValue = (TextView) findViewById(R.id.textStartWeekValue);

        switch (firstDayOfWeek){
            case 0:
                textStartWeekValue.setText( getResources().getString(R.string.weekStartDefaultInfo) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 1:
                textStartWeekValue.setText( getResources().getString(R.string.Sunday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 2:
                textStartWeekValue.setText( getResources().getString(R.string.Moday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 3:

                textStartWeekValue.setText( getResources().getString(R.string.Tuesday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 4:
                textStartWeekValue.setText( getResources().getString(R.string.Wednesday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 5:
                textStartWeekValue.setText( getResources().getString(R.string.Thursday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 6:
                textStartWeekValue.setText( getResources().getString(R.string.Friday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
            case 7:
                textStartWeekValue.setText( getResources().getString(R.string.Saturday) );
                textStartWeekValue.setTag(firstDayOfWeek );
                break;
        }
    }
    /**
     * Null or any other format leaves the info text unchanged.
     */
    private void renderClockFormat(ClockFormat clockFormat){
        if ( ClockFormat.twelve.equals(clockFormat)  ) {
            textLightSensibilityInfo.setText( getApplicationContext().getResources().getString(R.string.settingFormatClock12Info) );
        }else if ( ClockFormat.twentyFour.equals(clockFormat) ){
            textLightSensibilityInfo.setText( getApplicationContext().getResources().getString(R.string.settingFormatClock24Info) );
        }
    }
    /**
     * Null or any other value leaves the visibility info text unchanged.
     */
    private void renderHideStyleClockSelector( VisibilitySelectorClockStyle visibilitySelectorClockStyle ){
        if ( VisibilitySelectorClockStyle.show.equals(visibilitySelectorClockStyle) ) {
            textSelectorStyleVisibilityInfo.setText( getApplicationContext().getResources().getString(R.string.selectorStyleClockShowInfoVisible) );
        }else if ( VisibilitySelectorClockStyle.hide.equals(visibilitySelectorClockStyle) ){
            textSelectorStyleVisibilityInfo.setText( getApplicationContext().getResources().getString(R.string.selectorStyleClockShowInfoHide) );
        }
    }
    /**
     * Joins the shared style label and the style name with a single space; other values leave the
     * text unchanged.
     */
    private void renderStyleClock( ClockStyle clockStyle){
        if ( ClockStyle.digital.equals(clockStyle)  ) {
            textStyleClockInfo.setText( getApplicationContext().getResources().getString(R.string.styleClockInfo) +" "+ getApplicationContext().getResources().getString(R.string.settingStyleClockDigital) );
        }else if ( ClockStyle.analog.equals(clockStyle) ){
            textStyleClockInfo.setText( getApplicationContext().getResources().getString(R.string.styleClockInfo) +" "+ getApplicationContext().getResources().getString(R.string.settingStyleClockAnalog) );
        }
    }
    @Override
    public void onStop() {
        // Leaving the screen stops any preview that focus loss did not already stop.
        super.onStop();
        // Stop the current ringtoneVolume volume
        stopRingtoneVolume();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the Tone helper can act on the permission results.
        tone.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so the Tone helper receives the activity results it depends on.
        tone.onActivityResult(requestCode, resultCode, intent);

    }
}
