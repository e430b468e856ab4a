/*
 * Runs a timer screen: a horizontally paged list of countdowns, a hideable bottom sheet with hour,
 * minute and second pickers plus three preset shortcuts for creating one, a row of page dots, and
 * a play/pause/stop button with a remove link for the page in view. Every change to the timer list
 * is written through AlarmApp, and each timer is registered with or removed from
 * AlarmManagerService as it starts, pauses or is deleted. While timers exist, a Handler loop asks
 * the adapter to redraw every 10 ms. The adapter reports a finished countdown back through a
 * listener, which marks it over and starts the shared timer sound. The constructor ends by calling
 * load, and destroy saves, re-registers and stops the loop.
 */
package lorvavel.timer;

import lorvavel.Notifier.Notifier;
import lorvavel.alarm.AlarmManagerService;
import lorvavel.alarm.AlarmRunner;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.controlAdapter.TimerAdapter;
import lorvavel.entities.DefaultValueTimer;
import lorvavel.entities.DefaultValuesTimer;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.util.Util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//Class to create the timer pager and handle the timers
public class Timer {

    /**
     * Static list shared by every instance, holding the page ids that are still current. destroy
     * saves only when its own pageID is still in here. addNewPageId clears it, so any other
     * instance's id drops out and that instance's destroy then skips saving.
     */
    public static List<String> SavePageID = new ArrayList<String>();
    public final static String SOUNDING_FINISH_ACTIVITY = "finishActivitySounding";
    public final static String SOUNDING_UPDATE_ACTIVITY = "updateActivitySounding";
    public final static String TIMER_MORE_TIME = "moreTimeTimer";
    public final static String TIMER_UPDATE = "updateTimer";
    public final static String ALL_UPDATE = "updateAll";
    /**
     * Preset durations read in load; may be null, so each preset click checks it and the list size
     * before indexing.
     */
    DefaultValuesTimer defaultValuesTimer;
    Handler handler;
    TimerAdapter timerAdapter;
    /**
     * Timers in page order, newest at index 0 because addNewTimer inserts there; load replaces
     * this list with the stored one.
     */
    List<TimerData> listTimerData = new ArrayList<>();
    /**
     * Index into listTimerData of the page in view, kept in step by the scroll listener and stored
     * by saveData; it can be -1 when nothing is visible.
     */
    int activePage = 0;
    /**
     * Next number used for both the default name and the code of a new timer; it only grows and is
     * stored with the list, so codes keep counting across loads.
     */
    int countTimerForName = 1;
    /**
     * Random hex id for this screen, passed to the manager whenever a running timer is registered.
     */
    String pageID = "";
    Activity activity;
    private Runnable timerRunnable;
    private LinearLayout bottom_create_timer;
    private BottomSheetBehavior sheetBehavior;
    private TextView textTimerDefault1;
    private TextView textTimerDefault2;
    private TextView textTimerDefault3;
    private ImageView btnCloseStartTimer;
    private Button btnStartTimer;
    RecyclerView listTimers;
    LinearLayout contentPaginationTimer;
    FloatingActionButton btnPlayTimer;
    TextView textRemoveTimer,txtTimerMore;
    LinearLayout contentTimerInfo;
    RelativeLayout contentBtnPlayTimer;
    private NumberPicker selectHours;
    private NumberPicker selectMinutes;
    private NumberPicker selectSeconds;

    public Timer(Activity activity) {
        //Constructor
        this.activity = activity;
        // The random double's raw bits become the id, e.g. 0.5 has bits 0x3FE0000000000000 and
        // gives "3fe0000000000000".
        pageID =Long.toHexString(Double.doubleToLongBits(Math.random()));
        SavePageID.add(pageID);
        //Init views
        bottom_create_timer = activity.findViewById(R.id.bottom_create_timer);
        // Hideable with a zero peek height, so the sheet is either fully open or fully hidden.
        sheetBehavior = BottomSheetBehavior.from(bottom_create_timer);
        sheetBehavior.setHideable(true);
        sheetBehavior.setPeekHeight(0);
        textTimerDefault1 = bottom_create_timer.findViewById(R.id.textTimerDefault1);
        textTimerDefault2 = bottom_create_timer.findViewById(R.id.textTimerDefault2);
        textTimerDefault3 = bottom_create_timer.findViewById(R.id.textTimerDefault3);
        btnCloseStartTimer = bottom_create_timer.findViewById(R.id.btnCloseStartTimer);
        btnStartTimer = bottom_create_timer.findViewById(R.id.btnStartTimer);
        listTimers = activity.findViewById(R.id.listTimers);
        contentPaginationTimer = activity.findViewById(R.id.contentPaginationTimer);
        btnPlayTimer = activity.findViewById(R.id.btnPlayTimer);
        textRemoveTimer = activity.findViewById(R.id.textRemoveTimer);
        txtTimerMore = activity.findViewById(R.id.txtTimerMore);
        contentTimerInfo = activity.findViewById(R.id.contentTimerInfo);
        contentBtnPlayTimer = activity.findViewById(R.id.contentBtnPlayTimer);

        //Events
        textRemoveTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTimer();
            }
        });

        btnCloseStartTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // Acts only while the creation sheet is not open, and always saves afterwards, even when
        // activePage is out of range.
        btnPlayTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    if (listTimerData.size() > activePage) {
                        // Pausing stores the pause moment and removes the timer from the manager
                        // so nothing fires while it is paused.
                        if(listTimerData.get(activePage).getTimerState().equals(TimerState.running)){
                            listTimerData.get(activePage).setTimerState(TimerState.paused);
                            listTimerData.get(activePage).setDataPaused(new Date());
                            btnPlayTimer.setImageResource(R.drawable.play);
                            timerAdapter.startPausedAnimation(activePage);
                            removeTimerFromManager(listTimerData.get(activePage));
                        }else if(listTimerData.get(activePage).getTimerState().equals(TimerState.paused)){
                            // Resuming shifts both the start and the stored end time by the paused
                            // span, e.g. paused at 10:00:00 and resumed at 10:00:30 adds 30000 ms
                            // to each, so the remaining time is the same as at the pause.
                            long timepoPausado = (new Date().getTime() - listTimerData.get(activePage).getDataPaused().getTime());
                            Date newDateInit = new Date(listTimerData.get(activePage).getDataInit().getTime() + timepoPausado);
                            listTimerData.get(activePage).setDataInit(newDateInit);
                            listTimerData.get(activePage).setMilliseconds(listTimerData.get(activePage).getMilliseconds()+timepoPausado);
                            listTimerData.get(activePage).setTimerState(TimerState.running);
                            btnPlayTimer.setImageResource(R.drawable.pause);
                            timerAdapter.stopPausedAnimation(activePage);
                            addTimerToManager(listTimerData.get(activePage), true,pageID);

                        }else if(listTimerData.get(activePage).getTimerState().equals(TimerState.over)){
                            // The code is read before stopTimer, because removal drops the entry
                            // from the list.
                            int codigo = listTimerData.get(activePage).getCode();
                            stopTimer(listTimerData.get(activePage));
                            cancelRinging(codigo);
                        }
                    }
                    saveData();
                }
            }
        });

        // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling
        // listener, so any existing one is cleared first.
        listTimers.setOnFlingListener(null);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(listTimers);
        // Clearing first keeps a single page listener even if this setup runs more than once on
        // the same view.
        listTimers.clearOnScrollListeners();
        listTimers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With snapping, the first visible item is the page shown; it is -1 when nothing
                // is visible, and updatePageButton then hides the buttons.
                int currentPage = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (currentPage != activePage)
                    setActivePage(currentPage);
            }
        });

        selectHours = bottom_create_timer.findViewById(R.id.selectHours);
        selectMinutes = bottom_create_timer.findViewById(R.id.selectMinutes);
        selectSeconds = bottom_create_timer.findViewById(R.id.selectSeconds);

        //Set variables to numberpickers
        selectHours.setMaxValue(99);//2 figures
        selectHours.setMinValue(0);
        selectMinutes.setMaxValue(59);//2 figures
        selectMinutes.setMinValue(0);
        selectSeconds.setMaxValue(59);//2 figures
        selectSeconds.setMinValue(0);

        // Pads to two digits, e.g. 5 shows as "05"; the same applies to the other two pickers.
        selectHours.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        selectMinutes.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        selectSeconds.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        //Set appearance
        Util.set_numberpicker_text_colour(selectHours, true, activity);
        Util.setNumberPickerDividerColour(selectHours, activity);
        Util.set_color_button_picker(selectHours, activity);
        Util.set_numberpicker_text_colour(selectMinutes, true, activity);
        Util.setNumberPickerDividerColour(selectMinutes, activity);
        Util.set_color_button_picker(selectMinutes, activity);
        Util.set_numberpicker_text_colour(selectSeconds, true, activity);
        Util.setNumberPickerDividerColour(selectSeconds, activity);
        Util.set_color_button_picker(selectSeconds, activity);

        // Both callbacks are empty, so nothing here reacts to the sheet opening, closing or
        // sliding.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // Copies the first preset into the pickers; load only fills the labels when at least three
        // presets exist.
        textTimerDefault1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(defaultValuesTimer != null && defaultValuesTimer.getListDefaultValuesTimer() != null && defaultValuesTimer.getListDefaultValuesTimer().size()>0){
                    DefaultValueTimer defaultValueTimer = defaultValuesTimer.getListDefaultValuesTimer().get(0);
                    setValueNumberPicker(selectHours,defaultValueTimer.getDefaultHour());
                    setValueNumberPicker(selectMinutes,defaultValueTimer.getDefaultMinutes());
                    setValueNumberPicker(selectSeconds,defaultValueTimer.getDefaultSeconds());
                }

            }
        });

        // Same as the first preset, using the second entry.
        textTimerDefault2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(defaultValuesTimer != null && defaultValuesTimer.getListDefaultValuesTimer() != null && defaultValuesTimer.getListDefaultValuesTimer().size()>1){
                    DefaultValueTimer defaultValueTimer = defaultValuesTimer.getListDefaultValuesTimer().get(1);
                    setValueNumberPicker(selectHours,defaultValueTimer.getDefaultHour());
                    setValueNumberPicker(selectMinutes,defaultValueTimer.getDefaultMinutes());
                    setValueNumberPicker(selectSeconds,defaultValueTimer.getDefaultSeconds());
                }

            }
        });

        // Same as the first preset, using the third entry.
        textTimerDefault3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(defaultValuesTimer != null && defaultValuesTimer.getListDefaultValuesTimer() != null && defaultValuesTimer.getListDefaultValuesTimer().size()>2){
                    DefaultValueTimer defaultValueTimer = defaultValuesTimer.getListDefaultValuesTimer().get(2);
                    setValueNumberPicker(selectHours,defaultValueTimer.getDefaultHour());
                    setValueNumberPicker(selectMinutes,defaultValueTimer.getDefaultMinutes());
                    setValueNumberPicker(selectSeconds,defaultValueTimer.getDefaultSeconds());
                }
            }
        });

        btnStartTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTimer();
            }
        });

        // Runs last because it reads and changes the views and pickers set up above.
        load();

    }

    /**
     * Replaces this screen's id and clears the shared list, so every other instance loses its
     * entry and its destroy will not save or re-register.
     */
    public void addNewPageId(){
        SavePageID.clear();
        pageID =Long.toHexString(Double.doubleToLongBits(Math.random()));
        SavePageID.add(pageID);
    }

    /**
     * Apart from the null check the argument is not read: it removes whatever timer is on the
     * active page.
     */
    private void stopTimer(TimerData timerData) {
        if(timerData != null){
            removeTimer();
        }
    }

    /**
     * Code and over state are captured before removal because the entry is gone afterwards.
     * checkScreen(false) rebuilds the dots and, if the list is now empty, stops the loop and shows
     * the empty view. The page then moves back one, e.g. removing page 2 of three leaves two
     * timers and shows page 1, while removing page 0 gives -1, clamped to 0. The sound is
     * cancelled only after saveData, because cancelRinging reads the stored list to see whether
     * another timer is still over.
     */
    private void removeTimer(){
        int code = -1;
        boolean cancelSound = false;
        if(listTimerData != null && listTimerData.size()>activePage){
            code = listTimerData.get(activePage).getCode();
            if(TimerState.over.equals(listTimerData.get(activePage).getTimerState())){
                cancelSound = true;
            }
            removeTimerFromManager(listTimerData.get(activePage));
            listTimerData.remove(activePage);
            timerAdapter.notifyDataSetHasChanged();
            checkScreen(false);
            if(listTimerData.size() > 0 && activePage >= 0){
                activePage--;
                if(activePage < 0){
                    activePage = 0;
                }
                goToActivePage(activePage);
            }else{
                textRemoveTimer.setVisibility(View.GONE);
                contentBtnPlayTimer.setVisibility(View.GONE);
            }
        }
        saveData();
        if(cancelSound){
            cancelRinging(code);
        }
    }

    /**
     * Any earlier loop's pending posts are dropped first so only one redraw loop runs. The new
     * Handler binds to the calling thread's looper, here the UI thread.
     */
    private void run() {
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        handler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                timerAdapter.updateTimers();
                // Reschedules itself every 10 ms, roughly 100 redraws a second, until checkScreen,
                // destroy or another run() removes it.
                handler.postDelayed(this, 10);//ms
            }
        };
        handler.post(timerRunnable);
    }

    /**
     * An all-zero duration is ignored.
     */
    private void addNewTimer(){
        //Timer data
        int hours = selectHours.getValue();
        int minutes = selectMinutes.getValue();
        int seconds = selectSeconds.getValue();
        if(hours == 0 && minutes == 0 && seconds == 0){
            return;
        }

        if(listTimerData == null){
            listTimerData = new ArrayList<>();
        }
        TimerData timerData = new TimerData();
        Date date = new Date();
        timerData.setDataInit(date);
        timerData.setNameTimer(activity.getResources().getString(R.string.timer) + " " +
                String.valueOf(countTimerForName));
        // The code takes the current counter value before it is incremented, so the first timer
        // gets code 1 if the stored counter starts at 1.
        timerData.setCode(countTimerForName);
        countTimerForName++;
        // The stored milliseconds value is an absolute end time rather than a duration, e.g. 1 h 2
        // min 3 s ends 3,723,000 ms after now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        timerData.setMilliseconds(calendar.getTime().getTime());
        timerData.setTimerState(TimerState.running);

        // Newest first: it goes to index 0 and the list jumps to that page.
        listTimerData.add(0,timerData);
        timerAdapter.notifyDataSetHasChanged();
        setActivePage(0);
        listTimers.scrollToPosition(0);

        //Save and run
        createPagination();
        // The loop is started only for the first timer; with more, it is already running from load
        // or an earlier add.
        if (listTimerData.size() < 2) {
            run();
        }
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        contentTimerInfo.setVisibility(View.GONE);
        saveData();
        // Registered with the manager after saving, using this screen's pageID.
        addTimerToManager(timerData, true,pageID);
    }

    /**
     * A fresh AlarmManagerService is created per call; isRun and idPage are passed through
     * unchanged.
     */
    private void addTimerToManager(TimerData timerData, boolean isRun,String idPage) {
        AlarmManagerService mgrAlarm = new AlarmManagerService();
        mgrAlarm.putTimer(activity.getApplicationContext(), timerData, isRun, idPage);
    }

    private void removeTimerFromManager(TimerData timerData) {
        AlarmManagerService mgrAlarm = new AlarmManagerService();
        mgrAlarm.removeTimer(activity.getApplicationContext(), timerData);
    }

    /**
     * Also refreshes the dots and the page buttons for the new position.
     */
    private void setActivePage(int position) {
        activePage = position;
        updatePagination(position);
    }

    /**
     * Animates the picker: it jumps to one step short of the target and then steps once, e.g. from
     * 3 to 10 it sets 9 and steps up. A target above the current value is at least 1, and one
     * below is at most the maximum less 1, so the short step stays in range. If the step cannot be
     * made, the target itself is set after 350 ms.
     */
    private void setValueNumberPicker(final NumberPicker numberPicker, final int value){
        if(value == numberPicker.getValue()){
            return;
        }
        boolean increment = true;
        if(value > numberPicker.getValue()){
            increment = true;
        }else{
            increment = false;
        }
        if(increment){
            numberPicker.setValue(value-1);
        }else{
            numberPicker.setValue(value+1);
        }
        if(!changeValueNumberPicket(numberPicker, increment)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    numberPicker.setValue(value);
                }
            }, 350);
        }
    }

    /**
     * Calls NumberPicker's private changeValueByOne through reflection so the change scrolls like
     * a tap. getDeclaredMethod only looks at the picker's own class. Returns false on any of the
     * caught failures; other runtime exceptions still propagate.
     */
    private boolean changeValueNumberPicket(NumberPicker picker, boolean increment) {
        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, increment);
            return true;
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    /**
     * Builds HH:MM:SS for a preset label, e.g. 0, 5, 0 gives "00:05:00"; a null preset gives an
     * empty label.
     */
    private String getDefaultValueFormat(DefaultValueTimer defaultValueTimer) {
        if (defaultValueTimer != null) {
            return String.format("%1$02d", defaultValueTimer.getDefaultHour()) + ":" +
                    String.format("%1$02d", defaultValueTimer.getDefaultMinutes()) + ":" +
                    String.format("%1$02d", defaultValueTimer.getDefaultSeconds());
        } else {
            return "";
        }
    }

    /**
     * Rebuilds one 12 dp dot per timer with 6 dp side margins, only when there are at least two
     * timers. The first dot starts enabled whatever the active page is; updatePagination corrects
     * this later.
     */
    private void createPagination() {
        if(contentPaginationTimer != null){
            contentPaginationTimer.removeAllViews();
            if(listTimerData != null && listTimerData.size()>1){
                for (int i= 0; i < listTimerData.size();i++){
                    TextView view = new TextView(activity);
                    if(i == 0){
                        view.setEnabled(true);
                    }else{
                        view.setEnabled(false);
                    }
                    DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
                    view.setHeight(Util.convertDp(12,displayMetrics));
                    view.setWidth(Util.convertDp(12,displayMetrics));
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,  // ancho del view
                            RelativeLayout.LayoutParams.WRAP_CONTENT); // alto del view
                    params.leftMargin = Util.convertDp(6,displayMetrics);
                    params.rightMargin = Util.convertDp(6,displayMetrics);
                    view.setLayoutParams(params);
                    view.setBackgroundResource(R.drawable.toggle_point);
                    contentPaginationTimer.addView(view);
                }
            }
        }
    }

    /**
     * Update the pagination dots and the page buttons for the given position
     * @param position
     */
    private void updatePagination(int position) {
        // Only the dot at the given position is enabled; with a single timer there are no dots,
        // but the page buttons are still updated.
        if (contentPaginationTimer != null) {
            for(int i=0; i < contentPaginationTimer.getChildCount(); i++){
                TextView view = ((TextView)contentPaginationTimer.getChildAt(i));
                if(view != null){
                    if(i == position){
                        view.setEnabled(true);
                    }else{
                        view.setEnabled(false);
                    }
                }
            }
        }
        updatePageButton(position);
    }

    /**
     * Sets the buttons for the timer at pos: pause icon if running, play if paused, stop if over.
     * Over also hides the remove link with INVISIBLE, keeping its space. Any other state only
     * shows the remove link. An out-of-range pos or a null list hides both with GONE.
     */
    private void updatePageButton(int pos){

        if(listTimerData != null){
            if(listTimerData.size() > pos && pos >= 0){
                textRemoveTimer.setVisibility(View.VISIBLE);
                if(TimerState.running.equals(listTimerData.get(pos).getTimerState())){
                    contentBtnPlayTimer.setVisibility(View.VISIBLE);
                    btnPlayTimer.setImageResource(R.drawable.pause);
                    timerAdapter.stopPausedAnimation(pos);
                }else if(TimerState.paused.equals(listTimerData.get(pos).getTimerState())){
                    contentBtnPlayTimer.setVisibility(View.VISIBLE);
                    btnPlayTimer.setImageResource(R.drawable.play);
                    timerAdapter.startPausedAnimation(pos);
                }else if(TimerState.over.equals(listTimerData.get(pos).getTimerState())){
                    timerAdapter.startOverAnimation(pos);
                    contentBtnPlayTimer.setVisibility(View.VISIBLE);
                    btnPlayTimer.setImageResource(R.drawable.stop);
                    textRemoveTimer.setVisibility(View.INVISIBLE);
                }

            }else{
                textRemoveTimer.setVisibility(View.GONE);
                contentBtnPlayTimer.setVisibility(View.GONE);
            }
        }else{
            textRemoveTimer.setVisibility(View.GONE);
            contentBtnPlayTimer.setVisibility(View.GONE);
        }

    }

    /**
     * Public and also called at the end of the constructor. It reads presets and stored timers,
     * removes every stored timer from the manager, and rebuilds the adapter and dots. Running
     * timers are re-registered with this screen's pageID and the page to show is chosen last.
     */
    public void load() {
        //Set default values picker
        defaultValuesTimer = AlarmApp.getDefaultTimerValues(activity);
        // Preset labels are filled only when all three presets exist; otherwise they keep their
        // current text.
        if (defaultValuesTimer != null && defaultValuesTimer.getListDefaultValuesTimer() != null
                && defaultValuesTimer.getListDefaultValuesTimer().size() > 2) {
            textTimerDefault1.setText(getDefaultValueFormat(defaultValuesTimer.getListDefaultValuesTimer().get(0)));
            textTimerDefault2.setText(getDefaultValueFormat(defaultValuesTimer.getListDefaultValuesTimer().get(1)));
            textTimerDefault3.setText(getDefaultValueFormat(defaultValuesTimer.getListDefaultValuesTimer().get(2)));
        }

        //Create elements
        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false);

        listTimers.setLayoutManager(HorizontalLayout);
        TimersData timersData = AlarmApp.getTimersData(activity);
        // Any exception while removing the old manager entries is ignored and loading goes on.
        try{removeTimersToManager(timersData);}catch (Exception e){}
        // The in-memory list and name counter are replaced by the stored ones.
        listTimerData = timersData.getListTimerData();
        countTimerForName = timersData.getCountTimerForName();

        //Fill the data
        if(listTimerData != null && listTimerData.size()>0){
            contentTimerInfo.setVisibility(View.GONE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }else{
            contentTimerInfo.setVisibility(View.VISIBLE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        timerAdapter = null;
        timerAdapter = new TimerAdapter(activity.getApplicationContext(), listTimerData);
        timerAdapter.setTimerListAdapterListener(new TimerAdapter.TimerListAdapterListener() {
            @Override
            public void onTimeCompletedListener(final TimerAdapter.TimerHolder holder, final int pos) {
                contentBtnPlayTimer.setVisibility(View.VISIBLE);
                btnPlayTimer.setImageResource(R.drawable.stop);

                listTimerData.get(pos).setTimerState(TimerState.over);
                Ringing(pos);
            }
            @Override
            public void onCancelTimeCompletedListener(final int pos) {
                contentBtnPlayTimer.setVisibility(View.VISIBLE);
                btnPlayTimer.setImageResource(R.drawable.pause);
                timerAdapter.stopOverAnimation(pos);
                // Cancelling the over state returns the timer to running, not to paused. It is
                // saved first, as cancelRinging reads the stored data.
                listTimerData.get(pos).setTimerState(TimerState.running);
                saveData();
                cancelRinging(listTimerData.get(pos).getCode());
            }

            @Override
            public void onAddMoreListener(int pos) {
                saveData();
                cancelRinging(listTimerData.get(pos).getCode());
                TimerData timerData = listTimerData.get(pos);
                if(timerData != null){
                    addTimerToManager(timerData,true,pageID);
                }
                updatePageButton(pos);
            }

            @Override
            public void onChangeNameListener(TimerData timerData, String name){
                saveData();
                if(timerData != null){
                    addTimerToManager(timerData,true,pageID);
                }
            }
        });

        listTimers.setAdapter(timerAdapter);
        createPagination();
        // The redraw loop runs and timers are re-registered only when at least one exists.
        if(listTimerData != null && listTimerData.size() > 0){
            //Run the task
            run();
            putTimersToManager(true);
        }

        // Get extras
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            int timerActive = extras.getInt("timerActive");
            if(timerActive > 0){
                timersData.setActivePage(getIndexTimerData(timerActive));
            }
        }
        // A timer already past its end takes priority over both the stored and the requested page.
        int timerOverActive = getActivePageTimerOver(timersData);
        if(timerOverActive >= 0){
            goToActivePage(timerOverActive);
        }else{
            goToActivePage(timersData.getActivePage());
        }
    }

    /**
     * Returns the last index whose stored end time is before now, or -1 if none, e.g. past,
     * future, past gives 2.
     */
    private int getActivePageTimerOver(TimersData timersData){
        Date ahora = new Date();
        int respuesta = -1;
        if(timersData != null && timersData.getListTimerData() != null){
            for(int i = 0; i < timersData.getListTimerData().size(); i++){
                if(timersData.getListTimerData().get(i).getMilliseconds() < ahora.getTime()){
                    respuesta = i;
                }
            }
        }
        return respuesta;
    }

    /**
     * Linear search returning the first index with the given code, or -1 for an empty list or no
     * match.
     */
    private int getIndexTimerData(int code){
        if(listTimerData != null && listTimerData.size() > 0){
            for(int i=0; i<listTimerData.size();i++){
                if(listTimerData.get(i).getCode() == code){
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * The sounding flag lives in AlarmApp, so several timers finishing together start only one
     * sound.
     */
    private void Ringing(int pos){
        if(!AlarmApp.isTimerSounding()){
            AlarmApp.setTimerSounding(true);
            AlarmRunner runner = new AlarmRunner(null,activity.getApplicationContext());
            runner.playTimer();
        }
    }

    /**
     * Callers pass a timer code. The check uses the stored list rather than the in-memory one,
     * which is why callers save first. If no stored timer is over, the sound stops, the flag
     * clears and that code's notification is cancelled. Otherwise the notification is shown for
     * the last over timer found. Its index from the stored list is used on listTimerData, which
     * lines up because saveData has just written that list.
     */
    private void cancelRinging(int pos){
        boolean stopAnillo = true;
        TimersData timersData = AlarmApp.getTimersData(activity.getApplicationContext());
        int alarmActiva = 0;
        if(timersData != null && timersData.getListTimerData() != null &&
                timersData.getListTimerData().size()>0){
            for(int i=0;i<timersData.getListTimerData().size();i++){
                if(TimerState.over.equals(timersData.getListTimerData().get(i).getTimerState())){
                    stopAnillo = false;
                    alarmActiva = i;
                }
            }
        }
        if(stopAnillo){
            AlarmRunner.destroyTimer();
            AlarmApp.setTimerSounding(false);
            Notifier.cancelTimerNotification(activity.getApplicationContext(),pos);
        }else{
            Notifier.timerNotification(activity.getApplicationContext(),listTimerData.get(alarmActiva).getCode(),
                    listTimerData.get(alarmActiva), new Date().getTime(),pageID,false);
        }
    }

    /**
     * Does nothing while the list is null; otherwise marks the page active, refreshes its buttons
     * and scrolls to it.
     */
    private void goToActivePage(int pos) {
        if (listTimerData != null) {
            setActivePage(pos);
            updatePageButton(pos);
            listTimers.scrollToPosition(pos);
        }
    }

    /**
     * Rebuilds the dots, then either hides the empty view and sheet, restarting the loop only when
     * isRun is set, or, with no timers left, stops the loop, shows the empty view and opens the
     * creation sheet.
     */
    private void checkScreen(boolean isRun) {
        createPagination();
        if (listTimerData != null && listTimerData.size() > 0) {
            //Run the task
            if (isRun) {
                run();
            }
            contentTimerInfo.setVisibility(View.GONE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            if (handler != null) {
                if (timerRunnable != null) {
                    handler.removeCallbacks(timerRunnable);
                }
                handler.removeCallbacksAndMessages(null);
            }
            timerRunnable = null;
            handler = null;
            contentTimerInfo.setVisibility(View.VISIBLE);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Opens the creation sheet and makes sure a list exists for addNewTimer.
     */
    public void addTimer() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (listTimerData == null) {
            listTimerData = new ArrayList<>();
        }
    }

    /**
     * Stores the whole list with the name counter and active page; an empty or null list removes
     * the stored data instead.
     */
    private void saveData() {
        if (listTimerData != null && listTimerData.size() > 0) {
            TimersData timersData = new TimersData();
            timersData.setListTimerData(listTimerData);
            timersData.setCountTimerForName(countTimerForName);
            timersData.setActivePage(activePage);
            AlarmApp.setTimersData(activity,timersData);
        }else{
            AlarmApp.removeTimersData(activity);
        }

    }

    /**
     * Reads the stored list, not the in-memory one. isRun true registers each timer with this
     * pageID; false registers it with isRun false and an empty page id.
     */
    private void putTimersToManager(boolean isRun){
        TimersData timersData = AlarmApp.getTimersData(activity.getApplicationContext());
        if(timersData != null && timersData.getListTimerData() != null &&
                timersData.getListTimerData().size()>0){

            TimerData timerData1 = null;
            for(int i=0;i<timersData.getListTimerData().size(); i++){
                timerData1 = timersData.getListTimerData().get(i);
                if(isRun){
                    addTimerToManager(timerData1,true,pageID);
                }else{
                    addTimerToManager(timerData1,false,"");
                }

            }

        }

    }

    /**
     * Removes every timer in the given data from the manager; null or empty data does nothing.
     */
    private void removeTimersToManager(TimersData timersData){
        if(timersData != null && timersData.getListTimerData() != null &&
                timersData.getListTimerData().size()>0){

            TimerData timerData1 = null;
            for(int i=0;i<timersData.getListTimerData().size(); i++){
                timerData1 = timersData.getListTimerData().get(i);
                removeTimerFromManager(timerData1);
            }

        }
    }

    /**
     * Save the timers, stop the update loop and release this page
     */
    public void destroy(){
        // Saves and hands the timers back to the manager only while this id is still current, that
        // is, no addNewPageId call from any instance has cleared it since.
        if(SavePageID.contains(pageID)){
            saveData();
            putTimersToManager(false);
        }

        // After this the loop is stopped and the handler dropped; calling run again would create a
        // new one.
        SavePageID.remove(pageID);
        if(handler != null){
            if(timerRunnable != null){
                handler.removeCallbacks(timerRunnable);
            }
            handler.removeCallbacksAndMessages(null);
        }
        timerRunnable = null;
        handler = null;
    }
}
