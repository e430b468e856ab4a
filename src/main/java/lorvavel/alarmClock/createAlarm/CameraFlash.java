/*
 * Controls the camera flash option on the alarm editing screen: a row showing the chosen flash
 * mode and wait time, and a dialog to change them. The constructor binds the row's views, resets
 * the held CameraFlashFunctionality to off with the first wait value, and schedules a flash check
 * 300 ms later. If that check finds no flash, the row is reset, shows a notice and is disabled.
 * loadAlarm copies mode and wait time from an alarm and re-renders; getData hands out the same
 * object the dialog edits; destroy drops any pending delayed check.
 */
package lorvavel.alarmClock.createAlarm;

import lorvavel.camera.CameraService;
import lorvavel.entities.Alarm;
import lorvavel.entities.CameraFlashFunctionality;
import lorvavel.entities.CameraFlashMode;
import lorvavel.util.AndroidVersionUtil;
import lorvavel.util.Util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.List;

public class CameraFlash {

    private Activity activity;

    TextView textAlarmCameraFlash;
    TextView textAlarmCameraFlashSelected;
    LinearLayout linearAlarmCameraFlash;
    TextView textFrontCameraFlashNoInstalled;

    /**
     * Wait times in seconds offered in the dialog, in display order; index 0 (3 seconds) is the
     * default used by setDefaultValue and by the Accept handler when no wait button is checked.
     */
    final int[] listWaitSound = new int[]{3,5,10,20,30,40,60,120};

    CameraFlashFunctionality cameraFlashFunctionality;
    /**
     * Cached result of hasFlash; null means the camera has not been probed yet, so the probe runs
     * at most once per successful or failed attempt.
     */
    Boolean hasFlash = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object, normally the UI thread.
     */
    final Handler handlerCameraFlash = new Handler();

    /**
     * Row click handler. It builds a dialog from list_camera_flash_wait, preselects the current
     * mode and wait time, and writes the choices back only when Accept is pressed.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            LayoutInflater inflater = activity.getLayoutInflater();
            final View inflaterDialogScheduleAment = inflater.inflate(R.layout.list_camera_flash_wait, null);

            final RadioButton cameraFlashNone = (RadioButton)inflaterDialogScheduleAment.findViewById(R.id.cameraFlashNone);
            final RadioButton cameraFlashSteady = (RadioButton)inflaterDialogScheduleAment.findViewById(R.id.cameraFlashSteady);
            final RadioButton cameraFlashFlasing = (RadioButton)inflaterDialogScheduleAment.findViewById(R.id.cameraFlashFlasing);

            // Preselects the radio for the current mode; off and any other value check the None
            // option.
            if(cameraFlashFunctionality != null) {
                switch(cameraFlashFunctionality.getCameraFlashMode()) {
                    case steady:
                        cameraFlashSteady.setChecked(true);
                        break;
                    case flashing:
                        cameraFlashFlasing.setChecked(true);
                        break;
                    case off:
                    default:
                        cameraFlashNone.setChecked(true);
                        break;

                }
            }

            // Builds one label per wait value. The seconds text is singular only for 1; when
            // Util.isIntegerDivisible(value, 60) holds, the value is divided by 60 and labeled in
            // minutes, so 120 becomes "2" with the plural minutes text.
            final List<String> tempListItems = new ArrayList<String>();
            for(int i=0; i<listWaitSound.length; i++) {
                int cantidat = listWaitSound[i];
                String unit = activity.getResources().getString(R.string.secondText);

                if(cantidat > 1) {
                    unit = activity.getResources().getString(R.string.secondsText);
                }

                if(Util.isIntegerDivisible(cantidat,60)) {
                    cantidat = cantidat/60;
                    unit = activity.getResources().getString(R.string.minuteText);
                    if(cantidat > 1) {
                        unit = activity.getResources().getString(R.string.minutesText);
                    }
                }

                String item = cantidat + " " + unit;
                tempListItems.add(item);
            }
            // Labels stay in listWaitSound order, so label i belongs to wait value i in the loop
            // below.
            final CharSequence[] dialogListItems = tempListItems.toArray(new CharSequence[tempListItems.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

            builder.setView(inflaterDialogScheduleAment);

            final RadioGroup cameraFlashRadioGroupWait = (RadioGroup) inflaterDialogScheduleAment.findViewById(R.id.cameraFlashRadioGroupWait);

            for(int i=0; i < listWaitSound.length; i++) {
                // Each button is inflated from its own layout and detached from that layout's
                // parent before being added, because a view that already has a parent cannot be
                // added to the radio group.
                RadioButton radioButton = (RadioButton)inflater.inflate(R.layout.radio_button, null).findViewById(R.id.radioButtonOne);

                ((LinearLayout)radioButton.getParent()).removeView(radioButton);

                DisplayMetrics displayMetrics = radioButton.getResources().getDisplayMetrics();
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(activity, null);
                // 12dp gap below each wait option.
                layoutParams.setMargins(0,0,0, Util.convertDp(12, displayMetrics));
                radioButton.setLayoutParams(layoutParams);

                // The seconds value serves as both tag and id: distinct ids let the RadioGroup
                // keep a single selection, and the tag is read back on Accept.
                radioButton.setTag(listWaitSound[i]);
                radioButton.setId(listWaitSound[i]);
                radioButton.setText(dialogListItems[i].toString());

                // Checks the button whose value equals the stored wait time, so reopening the
                // dialog shows the last accepted choice.
                if(cameraFlashFunctionality != null && cameraFlashFunctionality.getWaitToSound() == listWaitSound[i]) {
                    radioButton.setChecked(true);
                }

                cameraFlashRadioGroupWait.addView(radioButton,i,layoutParams);
            }

            builder.setPositiveButton(v.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Mode is first reset to off, so if no mode radio is checked the result is
                    // off.
                    cameraFlashFunctionality.setCameraFlashMode(CameraFlashMode.off);
                    if(cameraFlashNone.isChecked()) {
                        cameraFlashFunctionality.setCameraFlashMode(CameraFlashMode.off);
                    } else if(cameraFlashSteady.isChecked()) {
                        cameraFlashFunctionality.setCameraFlashMode(CameraFlashMode.steady);
                    } else if(cameraFlashFlasing.isChecked()) {
                        cameraFlashFunctionality.setCameraFlashMode(CameraFlashMode.flashing);
                    }

                    // Wait falls back to the first list value, then the scan takes the first
                    // checked child whose Integer tag Util.getArrayIndex finds in listWaitSound
                    // and stops there.
                    cameraFlashFunctionality.setWaitToSound(listWaitSound[0]);
                    int count = cameraFlashRadioGroupWait.getChildCount();
                    List<RadioButton> listRadioButton = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        View child = cameraFlashRadioGroupWait.getChildAt(i);
                        if(child instanceof RadioButton) {
                            RadioButton radioButton = (RadioButton)child;
                            if(radioButton.isChecked() && radioButton.getTag() instanceof Integer) {
                                if(Util.getArrayIndex(listWaitSound, (Integer)radioButton.getTag()) >= 0) {
                                    cameraFlashFunctionality.setWaitToSound((Integer)radioButton.getTag());
                                    break;
                                }
                            }
                        }
                    }

                    // Refreshes the summary text from the just-updated model before the dialog
                    // closes.
                    renderValue();

                    dialog.dismiss();
                }
            });
            // Cancel only dismisses; the model is untouched because values are written only in the
            // Accept handler.
            builder.setNegativeButton(v.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(v.getContext().getResources().getString(R.string.createAlarmCameraFlash));
            dialog.show();
        }
    };

    View.OnClickListener onClickOkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Expects the activity's layout to already contain the camera flash views, since they are
     * looked up through the activity. setActivity must run first because every lookup goes through
     * this.activity.
     */
    public CameraFlash(Activity activity) {
        this.setActivity(activity);

        this.textAlarmCameraFlash = (TextView)this.activity.findViewById(R.id.textAlarmCameraFlash);
        this.textAlarmCameraFlashSelected = (TextView)this.activity.findViewById(R.id.textAlarmCameraFlashSelected);
        this.linearAlarmCameraFlash = (LinearLayout)this.activity.findViewById(R.id.linearAlarmCameraFlash);
        this.textFrontCameraFlashNoInstalled = (TextView)this.activity.findViewById(R.id.textFrontCameraFlashNoInstalled);
        this.linearAlarmCameraFlash.setOnClickListener(this.onClickListener);

        this.cameraFlashFunctionality = new CameraFlashFunctionality();
        // The "no flash" notice stays hidden until the delayed check proves the device lacks a
        // flash.
        this.textFrontCameraFlashNoInstalled.setVisibility(View.GONE);
        this.setDefaultValue();

        checkFlashDelayed();
    }

    /**
     * Returns false and disables the row when no flash is found, resetting the choice to off so a
     * flashless device cannot keep a flash mode; returns true and changes nothing otherwise.
     * Nothing in this class enables the row again.
     */
    private boolean checkFlash() {
        if (!this.hasFlash()) {
            this.setDefaultValue();
            this.renderValue();

            this.textFrontCameraFlashNoInstalled.setVisibility(View.VISIBLE);
            this.textAlarmCameraFlash.setTextColor(AndroidVersionUtil.getColor(this.activity, R.color.colorTextMainDis, null));
            this.linearAlarmCameraFlash.setEnabled(false);

            return false;
        }

        return true;
    }

    /**
     * Runs checkFlash 300 ms later on the handler. It is called from the constructor and from
     * loadAlarm, so a loaded alarm's flash mode is reset to off again on a device without a flash.
     */
    private void checkFlashDelayed() {
        handlerCameraFlash.postDelayed(new Runnable(){
            public void run(){
                checkFlash();
                handlerCameraFlash.removeCallbacks(this);
            }
        }, 300 );
    }

    /**
     * Formats the current wait time with the same rules as the dialog labels; for example 30 gives
     * "30" plus the plural seconds text.
     */
    private String getUnitWaitToSound() {
        String unit = activity.getResources().getString(R.string.secondText);

        int cantidat = this.cameraFlashFunctionality.getWaitToSound();
        if(cantidat > 1) {
            unit = activity.getResources().getString(R.string.secondsText);
        }

        if(Util.isIntegerDivisible(cantidat,60)) {
            cantidat = cantidat/60;
            unit = activity.getResources().getString(R.string.minuteText);
            if(cantidat > 1) {
                unit = activity.getResources().getString(R.string.minutesText);
            }
        }

        String value = cantidat + " " + unit;

        return value;
    }

    /**
     * Writes the mode label to the summary text and, for any mode other than off, appends the wait
     * title and formatted wait time, e.g. the steady label followed by ", ", the title and "5"
     * with the seconds text.
     */
    private void renderValue(){
        String val = "";

        if(this.cameraFlashFunctionality != null) {
            switch(this.cameraFlashFunctionality.getCameraFlashMode()) {
                case steady:
                    val = this.activity.getResources().getString(R.string.steadyText);
                    break;
                case flashing:
                    val = this.activity.getResources().getString(R.string.flashingText);
                    break;
                case off:
                default:
                    val = this.activity.getResources().getString(R.string.offText);
                    break;

            }
        }

        if(this.cameraFlashFunctionality.getCameraFlashMode() != CameraFlashMode.off) {
            val += ", " + this.activity.getResources().getString(R.string.cameraFlashTitleModalWaitToSound) + " " + this.getUnitWaitToSound();
        }

        this.textAlarmCameraFlashSelected.setText(val);
    }

    /**
     * Resets to off and greys out and disables the row like a missing flash does, but without
     * showing the notice.
     */
    public void setDisabledProArea() {
        this.setDefaultValue();
        this.renderValue();
        this.textAlarmCameraFlash.setTextColor(AndroidVersionUtil.getColor(this.activity, R.color.colorTextMainDis, null));
        this.linearAlarmCameraFlash.setEnabled(false);
    }

    private void setDefaultValue() {
        this.cameraFlashFunctionality.setCameraFlashMode(CameraFlashMode.off);
        if(this.listWaitSound.length > 0) {
            this.cameraFlashFunctionality.setWaitToSound(this.listWaitSound[0]);
        }
    }

    /**
     * Copies only a non-null mode and a positive wait time, so fields missing from the alarm keep
     * their current values. The alarm itself must not be null.
     */
    public void loadAlarm(Alarm alarm) {
        if(alarm.getCameraFlashFunctionality() != null) {
            if(alarm.getCameraFlashFunctionality().getCameraFlashMode() != null) {
                this.cameraFlashFunctionality.setCameraFlashMode(alarm.getCameraFlashFunctionality().getCameraFlashMode());
            }

            if(alarm.getCameraFlashFunctionality().getWaitToSound() > 0) {
                this.cameraFlashFunctionality.setWaitToSound(alarm.getCameraFlashFunctionality().getWaitToSound());
            }
        }

        this.renderValue();
        this.checkFlashDelayed();
    }

    /**
     * Returns the live object rather than a copy, so later dialog edits or resets change what
     * callers already hold.
     */
    public CameraFlashFunctionality getData(){
        return this.cameraFlashFunctionality;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Probes the camera through CameraService the first time and caches the answer; any exception
     * counts as no flash. The service is closed in finally whether or not the probe succeeded.
     */
    public boolean hasFlash(){
        if(this.hasFlash != null)
            return this.hasFlash;

        CameraService cameraService = null;
        try {
            cameraService = new CameraService(this.activity);

            this.hasFlash = cameraService.hasFlash();
        }
        catch(Exception e){
            Log.e("CameraFlash", Log.getStackTraceString(e));
            this.hasFlash = false;
        } finally {
            if(cameraService != null){
                try {
                    cameraService.close();
                } catch (Exception e) {
                    Log.e("CameraFlash", Log.getStackTraceString(e));
                }
            }
        }

        return this.hasFlash;
    }

    /**
     * Removes every pending callback and message on the handler, so a scheduled flash check does
     * not run after the host screen is gone.
     */
    public void destroy() {
        this.handlerCameraFlash.removeCallbacksAndMessages(null);
    }

}
