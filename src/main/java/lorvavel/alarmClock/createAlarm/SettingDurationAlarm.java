/*
 * Manages the alarm-duration row of the create-alarm screen by storing the chosen minutes as an
 * Integer tag on the value TextView and deriving the visible label from it. getDurationAlarm reads
 * that tag back. loadData and the constructor first reset to the 2-minute default, then loadData
 * applies any positive duration from the alarm. Tapping the row opens a single-choice dialog, and
 * accepting it rewrites both the tag and the label. setDisabledProArea resets the value and greys
 * out the row.
 */
package lorvavel.alarmClock.createAlarm;

import lorvavel.entities.Alarm;
import lorvavel.util.AndroidVersionUtil;
import lorvavel.util.Util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.List;

/**
  * Manage how long a ringing will sound.
 */
public class SettingDurationAlarm
{
    private Activity activity;

    /**
     * Its tag holds the selected duration in minutes as an Integer, and its text is the formatted
     * label for that value.
     */
    TextView textAlarmDurationValue;
    TextView textAlarmDuration;
    LinearLayout linearAlarmDuration;


    /**
     * Constructor of this object. Initialize primitive variables and view items.
     * @param activity as the activity that load the fragment.
     */
    public SettingDurationAlarm(Activity activity)
    {
        setActivity(activity);
        textAlarmDurationValue = (TextView) activity.findViewById(R.id.textAlarmDurationValue);
        textAlarmDuration = (TextView) activity.findViewById(R.id.textAlarmDuration);
        linearAlarmDuration = (LinearLayout) activity.findViewById(R.id.linearAlarmDuration);
        // The onClickListener field initializer runs before the constructor body, so the listener
        // is already non-null here.
        linearAlarmDuration.setOnClickListener(onClickListener);
        setDefaultValue();
    }

    /**
     * Set the duration in the create alarm from the data of the alarm.
     * @param alarm as the entity with information of the alarm.
     */
    public void loadData(Alarm alarm){
        // Resetting first means a null alarm or a non-positive duration shows 2 minutes rather
        // than whatever was displayed before.
        setDefaultValue();
        if (alarm != null){
            if (alarm.getDuration() > 0){
                int durationAlarm = alarm.getDuration();
                setValue(durationAlarm);
            }
        }
    }

    /**
     * Get the value, from the screen, of the minutes the alarm will ring.
     * @return minutes to ring the alarm. 2 minutes by default or if no set properly.
     */
    public int getDurationAlarm(){
        // Fallback returned when the tag is missing, is not an Integer, or is zero or negative.
        int duration = 2;
        if(textAlarmDurationValue.getTag() != null) {
            if (textAlarmDurationValue.getTag() instanceof Integer){
                Integer i = (Integer) textAlarmDurationValue.getTag();
                if (i > 0) {
                    return i;
                }
            }
        }
        return duration;
    }

    /**
     * Disable the fragment.
     */
    public void setDisabledProArea(){
        setDefaultValue();
        linearAlarmDuration.setEnabled(false);
        textAlarmDuration.setTextColor(AndroidVersionUtil.getColor(this.activity,R.color.colorTextMainDis, null));
        textAlarmDurationValue.setTextColor(AndroidVersionUtil.getColor(this.activity,R.color.colorTextMainDis, null));
    }

    /**
     * Set 2 min as the default number of minutes.
     */
    private void setDefaultValue(){
        setValue(2);
    }

    /**
     * Set the duration if the user has alrady set up.
     * @param durationAlarm as the number of minutes the alarm has to ring.
     */
    public void setValue(int durationAlarm){
        if (durationAlarm > 0) {
            // The tag is written before the text because the text is computed from the tag as it
            // is read back.
            textAlarmDurationValue.setTag(durationAlarm);
            textAlarmDurationValue.setText(getTextDuration((int) textAlarmDurationValue.getTag()));
        }
        else{
            // A zero or negative value becomes setValue(2), which takes the positive branch, so
            // this recursion goes only one level deep.
            setDefaultValue();
        }
    }

    /**
     * Generate a pretty message of the minutes or hours to be shown in the fragment.
     * @param duration as the minutes in number.
     */
    private String getTextDuration(int duration){
        String text = this.activity.getResources().getString(R.string.minuteText);
        // A duration of 1 keeps the singular minute text, and anything larger switches to the
        // plural.
        if (duration > 1){
            text = this.activity.getResources().getString(R.string.minutesText);
        }
        // Despite its name, this holds whole hours: for example, 120 gives 2 and 90 gives 1.
        int minutes = duration / 60;
        // With 60, the quotient is 1 and the division is exact, so the hour text is chosen. For
        // 90, the quotient is also 1 but the division is not exact, so the label stays "90" with
        // the minutes text.
        if (minutes == 1 && Util.isIntegerDivisible(duration, 60)){
            text = this.activity.getResources().getString(R.string.hourText);
        }
        int durationToShow = duration;
        // Exact multiples of 60 are shown in hours: 120 becomes "2" with the plural hour text.
        if (Util.isIntegerDivisible(duration, 60)){
            durationToShow = minutes;
            text = this.activity.getResources().getString(R.string.hourText);
            if (minutes > 1){
                text = this.activity.getResources().getString(R.string.hoursText);
            }
        }
        String returnText = durationToShow + " " + text;
        return returnText;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View v){
            // Choices are in minutes. Each dialog row index equals the index in this array, and
            // the Accept handler relies on that to map a row back to a value.
            int[] listSnooze = {1, 2, 3, 4, 5, 8, 10, 15, 20, 25, 30};
            List<CharSequence> list = new ArrayList<CharSequence>();
            int i = 0;
            int positionSnooze = 0;
            String text;
            while (i < listSnooze.length){
                text = activity.getResources().getString(R.string.minuteText);
                int value = listSnooze[i];
                if (value > 1){
                    text = activity.getResources().getString(R.string.minutesText);
                }
                if (Util.isIntegerDivisible(value, 60)){
                    value = value/60;
                    text = activity.getResources().getString(R.string.hourText);
                    if (value > 1){
                        text = activity.getResources().getString(R.string.hoursText);
                    }
                }
                list.add(value + " " + text);
                i++;
            }
            CharSequence[] charSequence = list.toArray(new CharSequence[list.size()]);
            Integer currentTime;
            if (textAlarmDurationValue.getTag() != null){
                if (textAlarmDurationValue.getTag() instanceof Integer){
                    currentTime = (Integer) textAlarmDurationValue.getTag();
                    if (currentTime != null) {
                        // This preselects the current duration. A negative index becomes 0, so a
                        // loaded value outside the list, such as 7, highlights the first option.
                        positionSnooze = Util.getArrayIndex(listSnooze, currentTime);
                        if (positionSnooze < 0){
                            positionSnooze = 0;
                        }
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            // A null item listener means a tap only moves the radio selection, and nothing is
            // stored until Accept reads the checked position.
            builder.setSingleChoiceItems(charSequence, positionSnooze, null)
                    .setPositiveButton(v.getContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int whichTime = 0;
                            int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (position <= listSnooze.length){
                                // The label is built from the chosen minutes directly and then the
                                // tag is updated, so getDurationAlarm returns the new value.
                                whichTime = listSnooze[position];
                                textAlarmDurationValue.setText(getTextDuration(whichTime));
                                textAlarmDurationValue.setTag(whichTime);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(v.getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel leaves both the tag and the label unchanged.
                            dialog.dismiss();
                        }
                    })
                    .setTitle(v.getContext().getResources().getString(R.string.createAlarmSettingAlarmDuration));
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
}
