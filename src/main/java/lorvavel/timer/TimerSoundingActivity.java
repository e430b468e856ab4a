/*
 * Full-screen activity, shown over the lock screen, that lists finished timers and stops or
 * extends them. It reads the triggering timer and a page id from the launch intent. On each resume
 * it registers a receiver, and loadData splits the stored timers: past-due ones fill a horizontal
 * paged list with dot pagination, and future ones are rescheduled through AlarmManagerService.
 * Both stop buttons clear the triggering timer and every timer in the over state, stop the sound,
 * reset the sounding flag and close the task. The adapter's add-more callback pushes one timer a
 * minute later, and a Handler refreshes the adapter every 10 ms.
 */
package lorvavel.timer;

import lorvavel.Notifier.Notifier;
import lorvavel.alarm.AlarmManagerService;
import lorvavel.alarm.AlarmRunner;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.controlAdapter.TimerCompletedAdapter;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.util.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.lorvavel.clock.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimerSoundingActivity extends AppCompatActivity {

    private TextView textTimerTimeSounding;
    private TextView txtTimerNameSounding;
    private FloatingActionButton btnStopTimerSounding;
    private TextView txtTimerMoreSounding;
    private ProgressBar progressTimerSounding;

    /**
     * Timer parsed from the launch intent. It is null only when the intent carried no extras, and
     * stopAllTimers then skips the stored-data cleanup.
     */
    private TimerData timerData;

    private Handler handler;
    private Runnable timerRunnable;
    RecyclerView listCompletedTimers;
    Button btnStopAllTimers;

    TimerCompletedAdapter timerAdapter;

    LinearLayout contentPaginationTimerCompleted;
    /**
     * Index of the page currently in view. The scroll listener compares against it so pagination
     * is only redrawn when the page changes.
     */
    int activePage = 0;
    /**
     * Page id from the launch intent. It is removed from Timer.SavePageID whenever sounding ends
     * or a timer is extended.
     */
    String pageID;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
     * activity is in the foreground.
     */
    BroadcastReceiver broadcast_reciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_sounding);

        this.btnStopTimerSounding = findViewById(R.id.btnStopTimerSounding);
        this.textTimerTimeSounding =  findViewById(R.id.textTimerTimeSounding);
        this.txtTimerNameSounding =  findViewById(R.id.txtTimerNameSounding);
        this.txtTimerMoreSounding =  findViewById(R.id.txtTimerMoreSounding);
        this.progressTimerSounding = findViewById(R.id.progressTimerSounding);
        this.listCompletedTimers = findViewById(R.id.listCompletedTimers);
        this.btnStopAllTimers = findViewById(R.id.btnStopAllTimers);
        this.contentPaginationTimerCompleted = findViewById(R.id.contentPaginationTimerCompleted);


        // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if an OnFlingListener
        // is already set, so that listener is cleared first.
        this.listCompletedTimers.setOnFlingListener(null);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this.listCompletedTimers);

        this.listCompletedTimers.clearOnScrollListeners();
        this.listCompletedTimers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast relies on the LinearLayoutManager installed in load().
                // findFirstVisibleItemPosition can change mid-swipe, so the active dot may move
                // before the snap finishes.
                int currentPagerPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if(currentPagerPosition!=activePage)
                    setActivePage(currentPagerPosition);

            }
        });

        // Allow sounding in locked mobiles
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // These flags let the screen dismiss the keyguard, show over the lock screen and turn the
        // display on when it starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.btnStopAllTimers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllTimers();
            }
        });

        // Both buttons share one action. load() decides which one is visible: the floating button
        // for one timer, the full button for several.
        this.btnStopTimerSounding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               stopAllTimers();
            }
        });

        Bundle data = getIntent().getExtras();

        if(data != null)
        {
            // If fromJson throws, timerData stays as the freshly constructed empty instance, not
            // null, and pageID may remain null.
            try {
                timerData = new TimerData();
                timerData = timerData.fromJson(data.getString("timerData"));
                pageID = data.getString("pageID");
            }
            catch (Exception exception)
            {

            }
        }

        this.broadcast_reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("finishActivitySounding")) {

                    TimerSoundingActivity.this.finish();
                }

                // Rebuilds the list from stored data, for example after another timer has finished
                // while this screen is open.
                if (action.equals("updateActivitySounding")) {

                    loadData();
                }
            }
        };
    }

    /**
     * Timers whose end time is before now count as completed; the rest are re-registered with the
     * current page id. For example, at now=1000 a timer ending at 900 is listed and one ending at
     * 1500 is scheduled. A timer ending exactly now is scheduled, because the test is strict. When
     * no data is stored, the UI is left unchanged.
     */
    private void loadData()
    {
        TimersData timersData = AlarmApp.getTimersData(getApplicationContext());

        if(timersData != null)
        {
            List<TimerData> listCompleteTimers = new ArrayList<>();

            Date date = new Date();

            for (int i = 0; i < timersData.getListTimerData().size(); i++) {
                TimerData timerData = timersData.getListTimerData().get(i);

                if (timerData.getMilliseconds() < date.getTime())
                {
                    listCompleteTimers.add(timerData);
                }
                else
                {
                    addTimerToManager(timerData, true, pageID);
                }
            }

            load(listCompleteTimers);
        }
    }

    private void addTimerToManager(TimerData timerData, boolean addCurrentPage, String pageID)
    {
        AlarmManagerService alarmService = new AlarmManagerService();
        alarmService.putTimer(getApplicationContext(), timerData, addCurrentPage, pageID);
    }

    /**
     * Cancels the triggering timer's notification and deletes its stored entry. EndOverTimers then
     * drops any other timers in the over state. Sound is stopped and the sounding flag cleared
     * even without a triggering timer, and finishAffinity closes this activity together with the
     * same-affinity activities below it.
     */
    private void stopAllTimers()
    {
        if(this.timerData != null)
        {
            Notifier.cancelTimerNotification(getApplicationContext(), this.timerData.getCode());


            // get data timers in settings
            TimersData timersData = AlarmApp.getTimersData(getApplicationContext());

            // Find timer
            TimerData timerDataFound = findTimerData(timersData, this.timerData);

            if(timerDataFound != null)
            {
                timersData.getListTimerData().remove(timerDataFound);
                // Saved here, and saved again in EndOverTimers only if that removes further
                // entries.
                AlarmApp.setTimersData(getApplicationContext(), timersData);
            }

            // Runs even when no match was found; a null timersData is handled inside.
            EndOverTimers(timersData);

        }

        AlarmRunner.destroyTimer();
        AlarmApp.setTimerSounding(false);

        if(pageID != null && pageID!="")
        {
            Timer.SavePageID.remove(pageID);
        }

        finishAffinity();
    }

    private void setActivePage(int activePage) {
        this.activePage = activePage;
        updatePagination(activePage);
    }

    /**
     * Enables only the dot at activePage. This assumes every child is a TextView, as
     * createPagination builds them.
     */
    private void updatePagination(int activePage) {
        if (this.contentPaginationTimerCompleted != null) {


            for (int i = 0; i < this.contentPaginationTimerCompleted.getChildCount(); i++) {
                TextView pointToggle = (TextView)this.contentPaginationTimerCompleted.getChildAt(i);

                if (pointToggle != null) {
                    if (i == activePage) {
                        pointToggle.setEnabled(true);
                    } else {
                        pointToggle.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Matches on both code and end time, so an entry whose end time changed after launch no longer
     * matches. The stored instance itself is returned, so edits to it land in the list that is
     * saved afterwards.
     */
    private TimerData findTimerData(TimersData timersData, TimerData timerData)
    {
        if(timersData != null &&
                timersData.getListTimerData() != null &&
                timersData.getListTimerData().size() > 0)
        {
            for(int i=0; i<timersData.getListTimerData().size(); i++)
            {
                TimerData item = timersData.getListTimerData().get(i);

                if(item.getCode() == timerData.getCode() &&
                        item.getMilliseconds() == timerData.getMilliseconds())
                {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same code and end-time match as findTimerData, so when both find a match this is
     * that entry's index; otherwise it returns -1.
     */
    private int getIndexTimerData(TimersData timersData, TimerData timerData)
    {
        if(timersData != null &&
                timersData.getListTimerData() != null &&
                timersData.getListTimerData().size() > 0)
        {
            for(int i=0; i<timersData.getListTimerData().size(); i++)
            {
                TimerData item = timersData.getListTimerData().get(i);

                if(item.getCode() == timerData.getCode() &&
                        item.getMilliseconds() == timerData.getMilliseconds())
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Uses the iterator's remove to delete over-state entries during the loop without a
     * ConcurrentModificationException. It persists only when at least one entry was removed.
     */
    private void EndOverTimers(TimersData timersData)
    {
        boolean isChangeSetting = false;

        if(timersData != null && timersData.getListTimerData() != null && timersData.getListTimerData().size() > 0)
        {

            Iterator<TimerData> iteratorList = timersData.getListTimerData().iterator();

            while (iteratorList.hasNext())
            {
                TimerData timerData = iteratorList.next();

                if(TimerState.over.equals(timerData.getTimerState()))
                {
                    iteratorList.remove();
                    isChangeSetting = true;
                }
            }
        }

        if(isChangeSetting)
        {
            // save changes
            AlarmApp.setTimersData(getApplicationContext(), timersData);
        }

    }

    /**
     * Each call installs a fresh layout manager and adapter, replacing the previous ones. The
     * refresh loop starts only when there is something to show. loadData always passes a non-null
     * list, which the size check below relies on.
     */
    private void load(List<TimerData> listCompleteTimers)
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.listCompletedTimers.setLayoutManager(linearLayoutManager);

        this.timerAdapter = null;

        this.timerAdapter = new TimerCompletedAdapter(getApplicationContext(), listCompleteTimers);
        this.timerAdapter.setTimerCompletedListAdapterListener(new TimerCompletedAdapter.TimerComopletedListAdapterListener() {
            @Override
            public void onAddMoreListener(TimerData timerData) {
                moreTimer(timerData);
            }
        });

        this.listCompletedTimers.setAdapter(this.timerAdapter);

        this.timerAdapter.notifyDataSetChanged();

        if(listCompleteTimers!= null && listCompleteTimers.size() > 0)
        {
            run();
        }


        // With two or more completed timers the single stop button is hidden and the stop-all
        // button is shown; with zero or one the reverse applies.
        if(listCompleteTimers.size() > 1)
        {
            this.btnStopTimerSounding.hide();
            this.btnStopAllTimers.setVisibility(View.VISIBLE);
        }
        else
        {
            this.btnStopTimerSounding.show();
            this.btnStopAllTimers.setVisibility(View.GONE);
        }

         createPagination(listCompleteTimers);

    }

    /**
     * Returns true as soon as any stored timer is in the over state; null or empty data gives
     * false.
     */
    private boolean isOverTimers(TimersData timersData)
    {
        if(timersData != null && timersData.getListTimerData() != null && timersData.getListTimerData().size() > 0)
        {

            for(int i=0; i<timersData.getListTimerData().size(); i++)
            {
                 TimerData timerData = timersData.getListTimerData().get(i);

                 if(TimerState.over.equals(timerData.getTimerState()))
                 {
                     return true;
                 }
            }
        }

        return false;
    }

    /**
     * Returns the first over-state index, or -1, using the same scan as isOverTimers.
     */
    private int getIndexOverTimers(TimersData timersData)
    {
        if(timersData != null && timersData.getListTimerData() != null && timersData.getListTimerData().size() > 0)
        {

            for(int i=0; i<timersData.getListTimerData().size(); i++)
            {
                TimerData timerData = timersData.getListTimerData().get(i);

                if(TimerState.over.equals(timerData.getTimerState()))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Old dots are always cleared. New ones are built only for two or more timers: one dot per
     * timer, sized via Util.convertDp(12) with Util.convertDp(6) side margins, and only the first
     * enabled, matching page 0.
     */
    private void createPagination(List<TimerData> listCompleteTimers)
    {
        if (this.contentPaginationTimerCompleted !=null) {


            this.contentPaginationTimerCompleted.removeAllViews();

            if(listCompleteTimers!=null && listCompleteTimers.size() > 1)
            {

                for (int i = 0; i < listCompleteTimers.size(); i++) {
                    TextView pointToggle = new TextView(this);

                    if (i == 0) {
                        pointToggle.setEnabled(true);
                    } else {
                        pointToggle.setEnabled(false);
                    }


                    DisplayMetrics metrics = pointToggle.getResources().getDisplayMetrics();
                    pointToggle.setHeight(Util.convertDp(12, metrics));
                    pointToggle.setWidth(Util.convertDp(12, metrics));


                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = Util.convertDp(6, metrics);
                    params.rightMargin = Util.convertDp(6, metrics);
                    pointToggle.setLayoutParams(params);
                    pointToggle.setBackgroundResource(R.drawable.toggle_point);

                    this.contentPaginationTimerCompleted.addView(pointToggle);

                }
            }
        }
    }

    /**
     * Extends the tapped timer to now plus 60000 ms and marks it running. For example, tapped at
     * 10:00:00 it fires again at 10:01:00. The timer's index is saved as the active page before
     * persisting and scheduling. If other timers are still over, the notification is re-posted for
     * the first of them and the list reloads; otherwise everything is stopped and the task closes.
     */
    private void moreTimer(TimerData timerData)
    {
        // get data timers in settings
        TimersData timersData = AlarmApp.getTimersData(getApplicationContext());
        boolean hasOverTimer = false;
        // Find timer
        TimerData timerDataFound = findTimerData(timersData, timerData);
        int indexTimerData = getIndexTimerData(timersData, timerData);

        if(timerDataFound != null)
        {
            timerDataFound.setMilliseconds(new Date().getTime() + 60000);
            timerDataFound.setTimerState(TimerState.running);

            if(indexTimerData >=0)
            {
                timersData.setActivePage(indexTimerData);
            }

            AlarmApp.setTimersData(getApplicationContext(), timersData);

            // Add more 1 min
            AlarmManagerService alarmService = new AlarmManagerService();
            alarmService.putTimer(getApplicationContext(), timerDataFound);
        }

        // Checked after the tapped timer was set to running, so only the other timers count here.
        hasOverTimer = isOverTimers(timersData);

        if(pageID != null && pageID!="")
        {
            Timer.SavePageID.remove(pageID);
        }

        if(hasOverTimer)
        {
            int indexOverTimer = getIndexOverTimers(timersData);

            if(indexOverTimer >= 0)
            {
                Notifier.timerNotification(getApplicationContext(), timersData.getListTimerData().get(indexOverTimer).getCode(), timersData.getListTimerData().get(indexOverTimer), new Date().getTime(), this.pageID, false);
            }

            // The extended timer now ends in the future, so loadData leaves it off the list and
            // schedules it again through addTimerToManager.
            loadData();
        }
        else
        {
            Notifier.cancelTimerNotification(getApplicationContext(), timerData.getCode());
            AlarmRunner.destroyTimer();
            AlarmApp.setTimerSounding(false);
            finishAffinity();
        }
    }

    /**
     * Extends the timer from the launch intent by 60000 ms. The activity always closes, but sound
     * is stopped only when no other over-state timer remains.
     */
    private void moreTime() {

        boolean hasOverTimer = false;

        if (this.timerData != null) {
            Notifier.cancelTimerNotification(getApplicationContext(), this.timerData.getCode());

            // get data timers in settings
            TimersData timersData = AlarmApp.getTimersData(getApplicationContext());

            // Find timer
            TimerData timerDataFound = findTimerData(timersData, this.timerData);

            if (timerDataFound != null) {
                timerDataFound.setMilliseconds(new Date().getTime() + 60000);
                timerDataFound.setTimerState(TimerState.running);
                AlarmApp.setTimersData(getApplicationContext(), timersData);

                // Add more 1 min
                AlarmManagerService alarmService = new AlarmManagerService();
                alarmService.putTimer(getApplicationContext(), timerDataFound);
            }

            hasOverTimer = isOverTimers(timersData);
        }

        if(pageID != null && pageID!="")
        {
            Timer.SavePageID.remove(pageID);
        }

        if(!hasOverTimer)
        {
            AlarmRunner.destroyTimer();
            AlarmApp.setTimerSounding(false);
        }

        finishAffinity();
    }

    /**
     * Schedules only timers ending strictly after now. When addCurrentPage is false an empty page
     * id is passed instead of pageID; onPause calls it that way.
     */
    private void putTimersToManager(boolean addCurrentPage)
    {
        // add all to the manager service
        TimersData timersData = AlarmApp.getTimersData(getApplicationContext());

        Date date = new Date();

        if(timersData != null && timersData.getListTimerData() != null && timersData.getListTimerData().size() > 0)
        {
            for(int i=0; i<timersData.getListTimerData().size(); i++)
            {
                TimerData timerData = timersData.getListTimerData().get(i);

                if(timerData.getMilliseconds() > date.getTime())
                {
                    if(addCurrentPage)
                    {
                        addTimerToManager(timerData, true, pageID);
                    }
                    else
                    {
                        addTimerToManager(timerData, false, "");
                    }
                }
            }
        }

    }

    /**
     * Clears any earlier loop before creating a new Handler, so repeated loads do not stack loops.
     * The Handler binds to the calling main thread's looper. The runnable reposts itself every 10
     * ms until onDestroy or the next run().
     */
    private void run() {

        if(this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        this.handler = null;

        this.handler = new Handler();

        this.timerRunnable = new Runnable() {
            @Override
            public void run() {
                timerAdapter.updateTimers();

                handler.postDelayed(this, 10);
            }
        };

        handler.post(this.timerRunnable);
    }

    /**
     * The receiver is registered before loadData, so updates broadcast while the list is rebuilt
     * are still handled.
     */
    @Override
    public void onResume() {    // After a pause OR at startup
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("finishActivitySounding");
        filter.addAction("updateActivitySounding");

        registerReceiver(broadcast_reciever, filter);

        loadData();
    }

    @Override
    protected void onPause() {
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so that failure is logged instead of crashing the pause.
            unregisterReceiver(broadcast_reciever);
        }catch (Exception e){
            Log.e("TimerSoundingActivity", Log.getStackTraceString(e));
        }

        // Re-registers future timers without the page id while this screen is not in front.
        this.putTimersToManager(false);

        super.onPause();
    }

    @Override
    public void onDestroy() {


        // removeCallbacksAndMessages(null) also drops the self-reposting runnable, ending the 10
        // ms refresh loop.
        if (this.handler != null) {
            if (this.timerRunnable != null) {
                this.handler.removeCallbacks(this.timerRunnable);
            }
            this.handler.removeCallbacksAndMessages(null);
        }

        this.timerRunnable = null;
        this.handler = null;

        super.onDestroy();
    }
}
