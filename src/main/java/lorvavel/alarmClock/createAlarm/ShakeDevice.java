package lorvavel.alarmClock.createAlarm;

import lorvavel.entities.Alarm;
import lorvavel.entities.actionButton;
import lorvavel.util.AndroidVersionUtil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvavel.clock.R;

/**
 * Handle when active or not the device sensor shake and what ation execute (snooze or muted). Manage when the switch button was clicked and the elements had to be dis/enabled.
 */
public class ShakeDevice
{
    private Activity activity;
    private RadioGroup toggleMutedOrSnoozeShake;
    Switch switchShake;
    RadioButton shakeMuted;
    RadioButton shakeSnooze;
    TextView textShakeAction;
    /**
     * Stays true until checkSensors finds no accelerometer; when false, stored shake settings are
     * ignored.
     */
    boolean isSensorIn = true;


    /**
     * Contructor that initialize all primitive data and View objects. Setup default values for the screen.
     * @param activity as the activity that load the fragment.
     */
    public ShakeDevice(Activity activity) {
        setActivity(activity);
        this.toggleMutedOrSnoozeShake = (RadioGroup) activity.findViewById(R.id.toggleMutedOrSnoozeShake);
        this.switchShake = (Switch) activity.findViewById(R.id.switchShake);
        // Listeners are attached before setDefaultValues, so checking the mute option there also
        // sets the switch text.
        this.toggleMutedOrSnoozeShake.setOnCheckedChangeListener(onCheckedChangeShake);
        this.switchShake.setOnCheckedChangeListener(onCheckedChangeSwitchShake);
        this.shakeMuted = (RadioButton) activity.findViewById(R.id.shakeMuted);
        this.shakeSnooze = (RadioButton) activity.findViewById(R.id.shakeSnooze);
        this.textShakeAction = (TextView) activity.findViewById(R.id.textShakeAction);
        if (AndroidVersionUtil.currentApiVersion < Build.VERSION_CODES.LOLLIPOP){
            this.switchShake.setTextOff(activity.getResources().getString(R.string.textOff));
            this.switchShake.setTextOn(activity.getResources().getString(R.string.textOn));
        }
        // Defaults come first; checkSensors then overrides them and locks the controls if the
        // accelerometer is missing.
        setDefaultValues();
        isSensorIn = checkSensors();
    }

    /**
     * Set all data of the fragment if the alrm already exist and previoulsy set up by the user.
     * @param alarm as the entity with all data about the alam, if the alarm is in fact a persistent one.
     */
    public void loadAlarm(Alarm alarm){
        // Reset first so data from a previously loaded alarm never carries over.
        setDefaultValues();
        if (isSensorIn && alarm != null && alarm.getShakeDevice() != null){
            if (alarm.getShakeDevice().isActiveShake()){
                // Checking the switch fires its listener, which enables the action radio buttons.
                switchShake.setChecked(true);
            }
            // The action is restored even when shake is inactive, so it is ready if the user turns
            // shake on.
            if (alarm.getShakeDevice().getActionButtonShake() == actionButton.snooze){
                shakeSnooze.setChecked(true);
            }
            else {
                shakeMuted.setChecked(true);
            }
        }
    }

    /**
     * Disable the fragment.
     */
    public void setDisabledProArea(){
        setDefaultValues();
        // Unlike checkSensors, this leaves isSensorIn unchanged. getDataFromScreen still reads the
        // controls, which are now reset to inactive and muted.
        this.setEnabledSensorShake(false);
        this.textShakeAction.setTextColor(AndroidVersionUtil.getColor(activity,R.color.colorTextMainDis, null));
        this.switchShake.setEnabled(false);
        switchShake.setTextColor(AndroidVersionUtil.getColor(activity,R.color.colorTextMainDis, null));
    }

    /**
     * Get the ShakeDevice entity with the data that is set up in the screen: action in the shake, enable o disable, etc.
     * @return ShakeDevice class entity with the data of the shake device data.
     */
    public lorvavel.entities.ShakeDevice getDataFromScreen(){
        lorvavel.entities.ShakeDevice shakeDevice = new lorvavel.entities.ShakeDevice();
        // These defaults are returned unchanged when the device has no accelerometer.
        shakeDevice.setActionButtonShake(actionButton.muted);
        shakeDevice.setActiveShake(false);
        if (isSensorIn) {
            if (this.shakeSnooze.isChecked()) {
                shakeDevice.setActionButtonShake(actionButton.snooze);
            }
            // Muted is checked last, so it wins if both options read as checked.
            if (this.shakeMuted.isChecked()) {
                shakeDevice.setActionButtonShake(actionButton.muted);
            }
            if (switchShake.isChecked()) {
                shakeDevice.setActiveShake(true);
            } else {
                shakeDevice.setActiveShake(false);
            }
        }
        return shakeDevice;
    }

    /**
     * Listener for the action radio buttons (snooze or mute); updates the text of the switch.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeShake = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Any other id, such as the -1 sent when the group is cleared, leaves the switch text
            // unchanged.
            switch (i){
                case R.id.shakeSnooze:
                    renderShakeAction(actionButton.snooze);
                    break;
                case R.id.shakeMuted:
                    renderShakeAction(actionButton.muted);
                    break;
            }
        }
    };

    /**
     * Listener to catch the actions of the user in the switch button of the fragment and dis/enable the behavior of the device sensor shake.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeSwitchShake = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b){
                setEnabledSensorShake(true);
            }
            else{
                setEnabledSensorShake(false);
            }
        }
    };

    /**
     * Investigate if this mobile device contains sensors to use: accelerometer. If there is not this sensor, disabled the functionality.
     * @return true if the device has an accelerometer, false otherwise.
     */
    private boolean checkSensors(){
        PackageManager packageManager = activity.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            // Shows the notice explaining that shaking is unavailable on this device.
            TextView spaceTextView = (TextView) activity.findViewById(R.id.textShakeSensibilityNoSensor);
            spaceTextView.setVisibility(View.VISIBLE);
            this.switchShake.setTextColor(AndroidVersionUtil.getColor(activity.getApplicationContext(),R.color.colorTextMainDis, null));
            // The switch is unchecked before being disabled so it cannot stay on while locked.
            this.switchShake.setChecked(false);
            this.switchShake.setEnabled(false);
            this.setEnabledSensorShake(false);
            return false;
        }
        return true;
    }

    /**
     * Define common and default values for the fragment when the user enter to the alarm.
     */
    private void setDefaultValues(){
        this.switchShake.setChecked(false);
        this.setEnabledSensorShake(false);
        // Muted is the default action; checking it also updates the switch text through the group
        // listener.
        this.shakeMuted.setChecked(true);
    }

    /**
     * Dis/en abled the device sensor behavior.
     * @param isToShake true to enable the shake action controls, false to disable them.
     */
    private void setEnabledSensorShake(boolean isToShake){
        if (isToShake) {
            this.textShakeAction.setTextColor(AndroidVersionUtil.getColor(activity.getApplicationContext(),R.color.colorTextMain, null));
            // Each radio button is enabled individually because enabling a RadioGroup does not
            // change its children.
            this.shakeSnooze.setEnabled(true);
            this.shakeMuted.setEnabled(true);
            this.toggleMutedOrSnoozeShake.setEnabled(true);
        }
        else{
            this.textShakeAction.setTextColor(AndroidVersionUtil.getColor(activity.getApplicationContext(),R.color.colorTextMainDis, null));
            this.shakeSnooze.setEnabled(false);
            this.shakeMuted.setEnabled(false);
            this.toggleMutedOrSnoozeShake.setEnabled(false);
        }
    }

    /**
     * Set the message that that shake switch of the fragment show. They are: snooze or muted. Show the text as prefix of the switch item.
     * @param actionButtonShake as the action to do when ther user shakes the mobile device: snooze or muted the alarm.
     */
    private void renderShakeAction(actionButton actionButtonShake){
        Switch switchShake = (Switch) this.activity.findViewById(R.id.switchShake);
        // Actions other than muted and snooze leave the text as it is.
        if (actionButtonShake == actionButton.muted) {
            switchShake.setText(this.activity.getResources().getString(R.string.createAlarmMutedByShake));
        }
        if (actionButtonShake == actionButton.snooze) {
            switchShake.setText(this.activity.getResources().getString(R.string.createAlarmSnoozeByShake));
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
