package lorvavel.alarm;

import lorvavel.entities.Alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmList {
    /**
     * The list is static, so all AlarmList instances share it, and each constructor call replaces
     * it with an empty one.
     */
    private static List<Alarm> listAlarm;

    public AlarmList(){
        listAlarm = new ArrayList<>();
        onChange(this);
    }

    /**
     * Appends without checking for an existing code; use update to replace by code.
     */
    public void add(Alarm alarm){
       listAlarm.add(alarm);
        onChange(this);
    }

    public void remove(Alarm alarm){
        // Removing through the iterator avoids ConcurrentModificationException; every entry with
        // the same code is removed.
        for(Iterator<Alarm> iterator = listAlarm.listIterator(); iterator.hasNext();){
            if(iterator.next().getCode()==alarm.getCode()){
                iterator.remove();
            }
        }
        onChange(this);
    }

    /**
     * An empty list gives false.
     */
    public boolean isAlarmOn(){
        for(Alarm alarm: listAlarm){
            if(alarm.isActive()){
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the entry with a matching code by moving the new one to the end, or appends it if
     * none matches.
     */
    public void update(Alarm alarm){
        boolean hasElement = false;
        for(Alarm alarmIn: listAlarm){
            if(alarmIn.getCode() == alarm.getCode()){
                listAlarm.remove(alarmIn);
                listAlarm.add(alarm);
                hasElement = true;
                // the list was modified, so the iteration cannot go on
                break;
            }
        }
        if(!hasElement){
            listAlarm.add(alarm);
        }
        onChange(this);
    }

    private OnChangeListener onChangeListener;

    /**
     * The listener is called once, right away, and kept for every later change.
     */
    public void setOnChangeListener(OnChangeListener onChangeListener){
        this.onChangeListener = onChangeListener;
        onChangeListener.onChange(this);
    }

    /**
     * Called after every change to the list; hands it on to the listener, if one is set.
     */
    public void onChange(AlarmList alarmList) {
        if (onChangeListener != null)
            onChangeListener.onChange(alarmList);
    }

    public interface OnChangeListener {
        void onChange(AlarmList alarmList);
    }
}
