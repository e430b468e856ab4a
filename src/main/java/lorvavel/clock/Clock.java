/*
 * Drives the clock screen of an Activity: it fills an AnalogClock, a digital time text, an AM/PM
 * text and a date text from the current time, and builds the world-city list from the database
 * into a RecyclerView created at runtime. The constructor draws once at once, picks 12- or 24-hour
 * format from the app setting, then starts a Timer whose task each second posts a Runnable to a
 * Handler on the constructing thread, so view updates run there. The Runnable redraws everything
 * and, on a tick whose second is 0, asks the city list adapter to update its times. destroy()
 * stops the ticking; until it is called the non-daemon Timer keeps firing.
 */
package lorvavel.clock;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.cons.Constants;
import lorvavel.controlAdapter.CityTimeListAdapter;
import lorvavel.entities.CityTimezone;
import lorvavel.entities.CityTimezoneView;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.Setting;
import lorvavel.helper.SwipeAndDragHelper;
import lorvavel.util.Util;

import android.app.Activity;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Clock {

    AnalogClock analogClock;
    TextView digitalClock;
    TextView digitalDate;
    TextView hourPmAmClock;
    /**
     * Suffix with a leading space, rebuilt on each 12-hour draw from the am or pm string resource.
     */
    String ampm = "";

    /**
     * Digital time pattern; seconds follow minutes with no separator, so the last two characters
     * can be styled apart.
     */
    SimpleDateFormat df;
    ClockFormat clockFormat;
    Activity activity;
    RelativeLayout contentWorldClockInfo;

    DateFormat format;

    Handler handler;
    Runnable mRunnable;
    Timer timer;
    TimerTask timerTask;

    public Clock(Activity activity, AnalogClock analogClock) {
        this.analogClock = analogClock;
        this.activity = activity;

        contentWorldClockInfo = (RelativeLayout)activity.findViewById(R.id.ContentWorldClockInfo);

        digitalClock = (TextView) (this.activity.findViewById(R.id.digitalClock));
        digitalDate = (TextView) (this.activity.findViewById(R.id.digitalDate));
        hourPmAmClock = (TextView) (this.activity.findViewById(R.id.HourPmAmClock));

        // Date shown in the locale's FULL style, the longest form with weekday, day, month and
        // year.
        format = DateFormat.getDateInstance(DateFormat.FULL);
        final Calendar c = Calendar.getInstance();

        // Calendar.HOUR is 0–11, so the analog hand gets 12-hour input even when the digital text
        // uses 24-hour format.
        final int hours = c.get(Calendar.HOUR);
        final int minutes = c.get(Calendar.MINUTE);
        final int seconds = c.get(Calendar.SECOND);

        this.analogClock.setTime(hours, minutes, seconds);
        this.digitalDate.setText(format.format(c.getTime()));


        // The city list is built before clockFormat is assigned; the format reaches the adapter
        // only later, through refreshWorldTime.
        loadCityTimezones();
        Setting mySetting = AlarmApp.getAppSetting(this.activity);
        // Falls back to 24-hour when no setting is stored.
        this.clockFormat = ClockFormat.twentyFour;
        if(mySetting != null)
        {
            this.clockFormat = mySetting.getClockFormat();
        }

        df = new SimpleDateFormat("HH:mmss");

        if(ClockFormat.twelve.equals(this.clockFormat))
        {
            hourPmAmClock.setVisibility(View.VISIBLE);
            df = new SimpleDateFormat("hh:mmss");

            if(c.get(Calendar.AM_PM) == Calendar.AM){
                ampm = " " + this.activity.getResources().getString(R.string.am);
            }else{
                ampm = " " + this.activity.getResources().getString(R.string.pm);
            }

            SpannableStringBuilder ssbTimeHour = new SpannableStringBuilder(df.format(c.getTime()));
            SpannableStringBuilder ssbAmPm = new SpannableStringBuilder(ampm);

            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.35f);

            // In "hh:mmss" the seconds sit at indices 5–6, so the range 5..7 shrinks them to 35%
            // and raises them; 09:4107 shows 09:41 with a small raised 07.
            ssbTimeHour.setSpan(superscriptSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssbTimeHour.setSpan(relativeSizeSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView textClock = (TextView)activity.findViewById(R.id.digitalClock);
            // The whole AM/PM suffix, space included, is drawn at 35% size in its own view.
            ssbAmPm.setSpan(new RelativeSizeSpan(0.35f), 0, ampm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textClock.setText(ssbTimeHour);
            hourPmAmClock.setText(ssbAmPm);
        }
        else
        {
            // In 24-hour mode the AM/PM view is removed from layout rather than merely hidden.
            hourPmAmClock.setVisibility(View.GONE);

            SpannableStringBuilder ssbTimeHour = new SpannableStringBuilder(df.format(c.getTime()));
            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.35f);
            ssbTimeHour.setSpan(superscriptSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssbTimeHour.setSpan(relativeSizeSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textClock = (TextView)activity.findViewById(R.id.digitalClock);
            textClock.setText(ssbTimeHour);
        }

        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick reads a fresh Calendar instead of counting ticks, so the display
                // follows the system clock even when a tick runs late.
                final Calendar c = Calendar.getInstance();

                final int hours = c.get(Calendar.HOUR);
                final int minutes = c.get(Calendar.MINUTE);
                final int seconds =  c.get(Calendar.SECOND);

                analogClock.setTime(hours, minutes, seconds);
                digitalDate.setText(format.format(c.getTime()));


                if(ClockFormat.twelve.equals(clockFormat))
                {
                    // The pattern is rebuilt each tick in 12-hour mode; in 24-hour mode the
                    // constructor's "HH:mmss" instance is reused.
                    df = new SimpleDateFormat("hh:mmss");
                    if(c.get(Calendar.AM_PM) == Calendar.AM){
                        ampm = " " + activity.getResources().getString(R.string.am);
                    }else{
                        ampm = " " + activity.getResources().getString(R.string.pm);
                    }
                    hourPmAmClock.setVisibility(View.VISIBLE);

                    SpannableStringBuilder ssbTimeHour = new SpannableStringBuilder(df.format(c.getTime()));
                    SpannableStringBuilder ssbAmPm = new SpannableStringBuilder(ampm);

                    SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.35f);

                    ssbTimeHour.setSpan(superscriptSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbTimeHour.setSpan(relativeSizeSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbAmPm.setSpan(new RelativeSizeSpan(0.35f), 0, ampm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    digitalClock.setText(ssbTimeHour);
                    hourPmAmClock.setText(ssbAmPm);
                }
                else
                {
                    hourPmAmClock.setVisibility(View.GONE);
                    SpannableStringBuilder ssbTimeHour = new SpannableStringBuilder(df.format(c.getTime()));
                    SuperscriptSpan superscriptSpan = new SuperscriptSpan();
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.35f);

                    ssbTimeHour.setSpan(superscriptSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbTimeHour.setSpan(relativeSizeSpan, 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    digitalClock.setText(ssbTimeHour);

                }

                //REFRESH WORLD TIME
                if(seconds == 0)
                {
                    // Only ticks whose seconds field reads 0 refresh the city times, so they
                    // change once per minute rather than every second.
                    refreshWorldTime();
                }
            }
        };

        // A Handler built with no argument binds to the looper of the thread running this
        // constructor; the TimerTask runs on the Timer's own thread, so it only posts mRunnable
        // and never touches views itself.
        handler = new Handler();
        timer = new Timer(false);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(mRunnable);
            }
        };
        // The first tick comes one second after construction, then every 1000 ms; at fixed rate,
        // late ticks run back to back to catch up.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    private void refreshWorldTime()
    {
        // Finds the list by the tag loadCityTimezones sets; nothing happens if the view or its
        // adapter is absent.
        RelativeLayout contentRecyclerviewCityTime = (RelativeLayout)activity.findViewById(R.id.contentRecyclerviewCityTime);
        View view = contentRecyclerviewCityTime.findViewWithTag("recyclerviewCityTime");

        if(view != null) {
            RecyclerView recyclerView = (RecyclerView) view;
            if (recyclerView != null) {
                CityTimeListAdapter cityTimeListAdapter = (CityTimeListAdapter) recyclerView.getAdapter();
                if (cityTimeListAdapter != null) {
                    cityTimeListAdapter.updateHour(clockFormat);
                }
            }
        }
    }

    /**
     * Shows the info panel only when the city list is null or empty and the app has been installed
     * at least Constants.DAYS_INFO_CLOCK_TO_SHOW days; otherwise it hides it. Called at load and
     * after each removal the adapter reports.
     */
    private void checkVisibylityInfo(List<CityTimezoneView> listCityTimes)
    {
        if(listCityTimes==null || listCityTimes.size() <= 0)
        {
            int daysInstalled = Util.getDaysAppIsInstalled(activity);
            if(daysInstalled < Constants.DAYS_INFO_CLOCK_TO_SHOW) {
                contentWorldClockInfo.setVisibility(View.GONE);
            }
            else
            {
                contentWorldClockInfo.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            contentWorldClockInfo.setVisibility(View.GONE);
        }
    }

    private void loadCityTimezones()
    {
        AlarmSQLiteService alarmSQLiteService = new AlarmSQLiteService(activity);
        List<CityTimezone> listCityTimezone = alarmSQLiteService.getListCityTimezone();

        final RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setTag("recyclerviewCityTime");
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        RelativeLayout contentRecyclerviewCityTime = (RelativeLayout)activity.findViewById(R.id.contentRecyclerviewCityTime);
        // Clearing the container first leaves exactly one child carrying the lookup tag that
        // refreshWorldTime searches for.
        contentRecyclerviewCityTime.removeAllViews();
        contentRecyclerviewCityTime.addView(recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        final CityTimeListAdapter adapter = new CityTimeListAdapter();
        // Adapter and touch helper reference each other: SwipeAndDragHelper wraps the adapter, and
        // the adapter is handed the resulting ItemTouchHelper.
        SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(adapter);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        adapter.setTouchHelper(touchHelper);

        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);

        adapter.setCityTimeListListener(new CityTimeListAdapter.CityTimeListListener() {
            @Override
            public void onRemoveItem(List<CityTimezoneView> listCityTimes) {
                checkVisibylityInfo(listCityTimes);
            }
        });

        List<CityTimezoneView> list = new ArrayList<CityTimezoneView>();
        // Each stored row is wrapped in a CityTimezoneView; the displayed list keeps the order the
        // database returned.
        for(int i=0; i< listCityTimezone.size(); i++)
        {
            CityTimezone cityTimezone = listCityTimezone.get(i);
            CityTimezoneView cityTimezoneView = new CityTimezoneView(cityTimezone);
            list.add(cityTimezoneView);
        }

        // Panel visibility is decided from the wrapped list before the adapter receives it.
        checkVisibylityInfo(list);

        adapter.setCityTimeList(list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift the adapter is told the gesture ended; returning false lets the
                // RecyclerView and the touch helper still handle the event.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    adapter.finishTouch();
                }

                return false;
            }
        });
    }

    public void destroy()
    {
        // Drops any tick already posted but not yet run, then stops the Timer and its thread. The
        // fields are nulled, so this instance cannot be restarted; a new Clock must be built
        // instead.
        handler.removeCallbacks(mRunnable);
        timer.cancel();
        timer.purge();
        timer = null;
        timerTask.cancel();
        timerTask = null;
        mRunnable = null;
    }
}
