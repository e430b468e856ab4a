package lorvavel.alarmClock.createAlarm;

import lorvavel.entities.Alarm;
import lorvavel.util.AndroidVersionUtil;

import android.app.Activity;
import android.os.Build;
import android.widget.Switch;

import com.lorvavel.clock.R;

/**
 * Handle when active or not the gradual volume of the alarm.
 */
public class IncrementalVolume
{
    /**
     * Only this field is written by the constructor and the setter; the other classes in this
     * package keep their own reference in the same way.
     */
    private Activity activity;
    Switch switchIncrementalVolume;


    /**
     * Constructor that initialize the switches and set default values.
     * @param activity as the activity that load the fragment.
     */
    public IncrementalVolume(Activity activity) {
        setActivity(activity);
        this.switchIncrementalVolume = (Switch) activity.findViewById(R.id.switchIncrementalVolume);
        // Only before Lollipop are explicit on/off labels set on the switch.
        if (AndroidVersionUtil.currentApiVersion < Build.VERSION_CODES.LOLLIPOP){
            this.switchIncrementalVolume.setTextOff(activity.getResources().getString(R.string.textOff));
            this.switchIncrementalVolume.setTextOn(activity.getResources().getString(R.string.textOn));
        }
        // The switch always starts unchecked, whatever its state in the layout.
        setDefaultValue();
    }

    /**
     * Get if the switch is checked or not to activate or not if the alarm has to increase the volume gradually.
     * @return true if the user want to activate the increasing in volume. false otherwise.
     */
    public boolean getValue(){
        boolean increaseGraduallyVolume = false;
        if (this.switchIncrementalVolume.isChecked()){
            increaseGraduallyVolume = true;
        }
        return increaseGraduallyVolume;
    }

    /**
     * Set the the increasing in volume gradually, if so in the alarm.
     * @param alarm as the entity with information of the alarm.
     */
    public void loadData(Alarm alarm){
        // Reset first so that a null alarm, or one without sound data, leaves the switch unchecked
        // instead of keeping the previous alarm's value.
        setDefaultValue();
        if (alarm != null) {
            if (alarm.getSound() != null) {
                boolean increaseVolume = alarm.getSound().isIncreaseGraduallyVolume();
                setValue(increaseVolume);
            }
        }
    }

    /**
     * Set fragment as disabled.
     */
    public void setDisabledProArea(){
        // Reset before disabling so a locked switch always reads unchecked and getValue returns
        // false.
        setDefaultValue();
        switchIncrementalVolume.setEnabled(false);
        switchIncrementalVolume.setTextColor(AndroidVersionUtil.getColor(this.activity.getApplicationContext(),R.color.colorTextMainDis, null));
    }

    /**
     * Reset the operation. Set switch unchecked.
     */
    public void setDefaultValue(){
        switchIncrementalVolume.setChecked(false);
    }

    /**
     * Set the value of the Switch when the user enters the fragment.
     * @param isIncreaseVolume if the alarm has to increase the volume gradually.
     */
    public void setValue(boolean isIncreaseVolume){
        if (isIncreaseVolume){
            switchIncrementalVolume.setChecked(true);
        }
        else{
            switchIncrementalVolume.setChecked(false);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
