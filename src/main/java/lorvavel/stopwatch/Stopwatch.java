/*
 * Drives the stopwatch screen. It keeps the elapsed time, the mode and a newest-first lap list,
 * ticks the display from a Handler while running, and persists or clears that state through
 * AlarmApp. Every mode change goes through setModeStopwatch, which updates the buttons and then
 * starts, pauses or resets the ticking. While running, the runnable recomputes elapsed time from
 * the start moment and refreshes the time text and the lap progress ring. The constructor wires
 * the views and restores any saved state via loadData, and destroy must be called on leaving so
 * that a running or paused stopwatch is saved and the Handler stops posting.
 */
package lorvavel.stopwatch;

import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.MainActivity;
import lorvavel.controlAdapter.LapListAdapter;
import lorvavel.controls.ListViewFade;
import lorvavel.entities.CurrentStopwatch;
import lorvavel.entities.Lap;
import lorvavel.util.CircularSeekBar;
import lorvavel.util.StopWatchUtil;
import lorvavel.util.TimerUtil;
import lorvavel.util.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavel.clock.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Stopwatch{

	public static final String STOPWATCH_TIME_CHANGED = "stopwatchTimerChanged";

	Activity activity;
	/**
	 * Elapsed time in milliseconds. While running it is recomputed each tick as now minus
	 * dataInit, and on pause it holds the frozen value.
	 */
	long milliseconds = 0;
	Handler handler;
	private Runnable stopwatchRunnable;
	/**
	 * Wall-clock moment that makes now minus dataInit equal the elapsed time; null after a reset,
	 * so the next run starts from the current instant.
	 */
	Date dataInit;
	int count = 0;
	private ModeStopwatch modeStopwatch;

	TextView textViewTime;
    TextView textViewHours;
	TextView textLapStopwatch;
	TextView textResetStopwatch;
	TextView textShareStopWatch;
	TextView textViewCurrentLapHours;

	FloatingActionButton btnPlayStopwatch;
	Animation animBlink;

	ListViewFade listviewLap;
	CircularSeekBar progressBarStopwatch;
    HorizontalScrollView HScrolllistviewLap;
	/**
	 * Laps are kept newest first: addLap inserts at index 0, and runProgress, loadData and
	 * shareStopWatch read index 0 as the latest lap.
	 */
	List<Lap> listLap;
	LapListAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;


	public Stopwatch(Activity act){

		activity = act;

		progressBarStopwatch = (CircularSeekBar) activity.findViewById(R.id.progressBarStopwatch);
		btnPlayStopwatch = (FloatingActionButton) activity.findViewById(R.id.btnPlayStopwatch);
		textViewTime = (TextView) activity.findViewById(R.id.textViewTime);
		textResetStopwatch = (TextView) activity.findViewById(R.id.textResetStopwatch);
		textLapStopwatch = (TextView) activity.findViewById(R.id.textLapStopwatch);
		textViewHours = (TextView) activity.findViewById(R.id.textViewHours);
		listviewLap = (ListViewFade) activity.findViewById(R.id.listviewLap);
		textShareStopWatch = (TextView) activity.findViewById(R.id.textShareStopWatch);
		textViewCurrentLapHours = (TextView) activity.findViewById(R.id.textViewCurrentLapHours);

		milliseconds = 0;
        textViewHours.setVisibility(View.GONE);
		// The mode field must hold a value before run is ever requested, because setModeStopwatch
		// reads the previous mode in that branch; this initial stop call sets it and resets the
		// display.
		setModeStopwatch(ModeStopwatch.stop);

		animBlink = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.blink);
		animBlink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textViewTime.setVisibility(View.VISIBLE);
            }
        });

		btnPlayStopwatch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Play button toggles: a stopped or paused stopwatch starts running, and a running
				// one pauses.
				if (getModeStopwatch().equals(ModeStopwatch.pause) || getModeStopwatch().equals(ModeStopwatch.stop)) {
					setModeStopwatch(ModeStopwatch.run);
				}
				else if (getModeStopwatch().equals(ModeStopwatch.run)) {
					setModeStopwatch(ModeStopwatch.pause);
				}
			}
		});	

		textResetStopwatch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setModeStopwatch(ModeStopwatch.stop);
			}
		});	

		textShareStopWatch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				shareStopWatch();
			}
		});	

		textLapStopwatch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				addLap();

            }
		});	
        listLap =  new ArrayList<Lap>();
		//set up the list to display the laps
		adapter = new LapListAdapter(activity.getApplicationContext(), listLap);
        layoutManager = new LinearLayoutManager(activity);
        listviewLap.setHasFixedSize(true);
        listviewLap.setLayoutManager(layoutManager);
        listviewLap.setAdapter(adapter);
		progressBarStopwatch.setIsTouchEnabled(false);
		progressBarStopwatch.setProgress(0);
        textViewTime.setText(getFormatTime(0));
        // Widens the lap list when a newly bound item is wider than the current layout width; the
        // width only grows, never shrinks.
        adapter.setLapListAdapter(new LapListAdapter.LapListAdapterListener() {
            @Override
            public void onAddItemViewListener(View view, int position) {

                // Adjust Listview width
                int widestView = adapter.getWidthListView();
                if (listviewLap.getLayoutParams().width < widestView) {
                    listviewLap.getLayoutParams().width = widestView;
                }
            }
        });
				// Restoring runs last, after the views, listeners and adapter exist, because
				// loadData touches all of them.
				loadData();
	}

	public void updateStopWatch() {
		loadData();
	}

	private void shareStopWatch(){

		// The expression reduces to milliseconds, apart from any time passing between the Date
		// calls.
		long timeStopWatch = new Date().getTime() - new Date(new Date().getTime() - milliseconds).getTime();

		Intent share = new Intent();  
		share.setAction(Intent.ACTION_SEND);  

		String shareBody = activity.getApplicationContext().getResources().getString(R.string.stopwatchTime)+ " " + getStopWatchTime(timeStopWatch);
		shareBody += "\n";
		if (listLap != null && listLap.size() > 0) {
			shareBody += activity.getApplicationContext().getResources().getString(R.string.stopwatchLaps);
			shareBody += "\n";
			// The lap in progress is listed first and numbered one past the stored laps, e.g. with
			// two stored laps it is lap 3; its time comes from the on-screen current-lap text.
			shareBody += activity.getApplicationContext().getResources().getString(R.string.lap)+" " + (listLap.size() + 1) + ":  ";
			shareBody += textViewCurrentLapHours.getText();
			shareBody += "\n";
			// Stored laps follow newest first, each with its duration text.
			for(Lap item: listLap){
				shareBody += activity.getApplicationContext().getResources().getString(R.string.lap)+" " + item.getNumberLap() + ":  ";
				shareBody += item.getTimeLap();
				shareBody += "\n";
			}
		}

		share.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationContext().getResources().getString(R.string.menuStopwatch));  
		share.putExtra(Intent.EXTRA_TEXT, shareBody);

		share.setType("text/plain");
		Intent shareIntent = Intent.createChooser(share, null);
		activity.startActivity(shareIntent);
	}

	private void loadData() {

		String stringStopwatch = AlarmApp.getStopwatch(activity);

		if (stringStopwatch != "") {

			// When the stored time difference has changed, the timer and stopwatch data are
			// adjusted first and the stopwatch string is read again, so parsing uses whatever
			// those calls stored.
			if (StopWatchUtil.checkTimeDifferenceChanged(activity.getApplicationContext())) {

				long millisecondsDifference = AlarmApp.getTimeDifference(activity.getApplicationContext());
				TimerUtil.fitTimer(activity.getApplicationContext(), millisecondsDifference);
                StopWatchUtil.fitStopWatch(activity.getApplicationContext());
                stringStopwatch = AlarmApp.getStopwatch(activity);
            }

			CurrentStopwatch currentStopwatch = new CurrentStopwatch().fromJson(stringStopwatch);

			milliseconds = currentStopwatch.getMilliseconds();
			dataInit = currentStopwatch.getDataInit();

            long timeElapsed = new Date().getTime() - new Date(new Date().getTime() - milliseconds).getTime();
            textViewTime.setText(getFormatTime(timeElapsed));
            
            // Mode is applied before the laps are filled in, because entering stop clears listLap.
            // For run, when the previous mode is stop (as right after construction), playStopwatch
            // keeps the restored dataInit, so time that passed while the screen was closed is
            // counted.
            setModeStopwatch(currentStopwatch.getModeStopwatch());

            listLap.clear();
            // Copies each stored lap into a new Lap so listLap holds its own objects.
            for (Lap item : currentStopwatch.getLapList()) {
                Lap lap = new Lap();
                lap.setNumberLap(item.getNumberLap());
                lap.setTimeLap(item.getTimeLap());
                lap.setMilliseconds(item.getMilliseconds());
                lap.setAllTimeLap(item.getAllTimeLap());
                listLap.add(lap);

            }

            adapter.notifyDataSetChanged();
            if (listLap != null && listLap.size() > 0) {

                textViewCurrentLapHours.setVisibility(View.VISIBLE);
                // Current lap time is the total elapsed minus the total recorded at the newest
                // lap, e.g. 42,000 − 30,000 = 12,000 ms.
                long currentLapTime = milliseconds - listLap.get(0).getMilliseconds();
                textViewCurrentLapHours.setText(getStopWatchTime(currentLapTime));
            }

         	runProgress();

		}
	}

	public ModeStopwatch getModeStopwatch(){

		return modeStopwatch;
	}

	public void setModeStopwatch(ModeStopwatch modeStopwatch){

		if (modeStopwatch == ModeStopwatch.run) {

			// Resuming from pause rebases the start moment so ticking continues from the frozen
			// value. If paused at 30,000 ms, dataInit becomes now − 30,000, and the next tick
			// shows 30,000 again before growing.
			if (this.modeStopwatch.equals(ModeStopwatch.pause)) {
				dataInit = new Date(new Date().getTime() - milliseconds);
			}
			btnPlayStopwatch.setImageResource(R.drawable.pause);
			textResetStopwatch.setVisibility(View.VISIBLE);
			textLapStopwatch.setVisibility(View.VISIBLE);
			textShareStopWatch.setVisibility(View.GONE);

			playStopwatch();
		}

		if (modeStopwatch == ModeStopwatch.pause) {

			btnPlayStopwatch.setImageResource(R.drawable.play);
			textResetStopwatch.setVisibility(View.VISIBLE);
			textLapStopwatch.setVisibility(View.GONE);
			textShareStopWatch.setVisibility(View.VISIBLE);

			pauseStopwatch();
		}

		if (modeStopwatch == ModeStopwatch.stop) {

			btnPlayStopwatch.setImageResource(R.drawable.play);
			textResetStopwatch.setVisibility(View.INVISIBLE);
			textLapStopwatch.setVisibility(View.INVISIBLE);
			textShareStopWatch.setVisibility(View.GONE);

			stopStopwatch();
		}
		// Assigned last so the run branch above can still see the previous mode.
		this.modeStopwatch = modeStopwatch;
	}

	/**
	 * Resets to zero: cancels ticking, clears the laps and the day label, empties the ring and
	 * lets the screen turn off.
	 */
	private void stopStopwatch() {

		textViewTime.clearAnimation();
		textViewCurrentLapHours.setVisibility(View.GONE);
		if (handler != null) {
			if (stopwatchRunnable != null) {
				handler.removeCallbacks(stopwatchRunnable);
			}
			// Also drops any other pending messages on this handler, so no tick fires after the
			// reset.
			handler.removeCallbacksAndMessages(null);
		}
		milliseconds = 0;
		dataInit = null;
		textViewTime.setText(getFormatTime(milliseconds));
		textViewHours.setVisibility(View.GONE);

		if (listLap != null) {
			listLap.clear();
			adapter.notifyDataSetChanged();
		}

		resetProgressBar();
		keepScreenOff();

	}

	private void resetProgressBar() {
		progressBarStopwatch.setCircleColor(activity.getApplicationContext().getResources().getColor(R.color.colorTextMainDisOn));
		progressBarStopwatch.setProgress(0);
		progressBarStopwatch.setIsPointerVisible(false);
	}

	private void pauseStopwatch() {

		if (handler != null) {
			if (stopwatchRunnable != null) {
				handler.removeCallbacks(stopwatchRunnable);
			}
			handler.removeCallbacksAndMessages(null);
		}
		// Blinking the frozen time marks the paused state; the clearAnimation calls in play and
		// stop end it.
		textViewTime.startAnimation(animBlink);
		keepScreenOff();

	}

	private void playStopwatch() {

		textViewTime.clearAnimation();
		// Only a fresh start sets the start moment to now; a restored or rebased dataInit is kept.
		if (dataInit == null) {
			dataInit = new Date();
		}

		// The old handler's posts are dropped before a new handler is created, so the previous
		// tick loop does not keep running alongside the new one.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		handler = new Handler();

		stopwatchRunnable = new Runnable() {

			@Override
			public void run() {

				Date currentData = new Date();

				// Elapsed time comes from the wall clock on each tick rather than from counting
				// ticks, so late or skipped posts do not make it drift.
				milliseconds = currentData.getTime() - dataInit.getTime();

				renderTime(milliseconds);
				runProgress();

				// Reposts itself with a 1 ms delay, so it keeps running on the handler's thread
				// until its callbacks are removed.
				handler.postDelayed(this, 1);
			}
		};

		handler.post(stopwatchRunnable);
		keepScreenOn();

	}

	private void keepScreenOn() {

		// Keeps the screen on only while the stopwatch tool is the active one.
		if (MainActivity.ActiveTool.stopwatch.equals(AlarmApp.getActiveTool())) {
			Util.keepScreenOn(activity);
		}
	}

	private void keepScreenOff() {

		Util.keepScreenOff(activity);
	}

	/**
	 * Shows the day count in the separate label once a full day has passed, because the time
	 * format's hour field only covers 0 to 23. Only stopStopwatch hides the label again.
	 */
	private void renderTime(long milliseconds) {

		long days = getDays(milliseconds);

		if (days > 0) {

            textViewHours.setVisibility(View.VISIBLE);
			if (days == 1) {

				textViewHours.setText(days + " " + activity.getApplicationContext().getResources().getString(R.string.dayText));
			}
			if (days > 1) {

				textViewHours.setText(days + " " + activity.getApplicationContext().getResources().getString(R.string.daysText));
			}
        }

        textViewTime.setText(getFormatTime(milliseconds));
	}


	/**
	 * Builds plain text as optional days followed by H:mm:ss.SS. For example, 90,061,000 ms gives
	 * 1, the dayText string, then 1:01:01.00; with no full day the result starts with a space. It
	 * also makes the day label visible when days are present, and toString keeps only the text,
	 * not the spans.
	 */
	private String getStopWatchTime(long milliseconds) {

		String stopwatchTime = "";

		long days = getDays(milliseconds);

		if (days > 0) {

            textViewHours.setVisibility(View.VISIBLE);
			if (days == 1) {

				stopwatchTime += (days + " " + activity.getApplicationContext().getResources().getString(R.string.dayText));
			}
			if (days > 1) {

				stopwatchTime += (days + " " + activity.getApplicationContext().getResources().getString(R.string.daysText));
			}
        }

		stopwatchTime += " " + getFormatTime2(milliseconds, ".").toString();

		return stopwatchTime;
	}

	/**
	 * Produces the same text as getStopWatchTime but leaves the day label's visibility untouched;
	 * it is used for the stored lap texts.
	 */
	private String getTotalTime(long milliseconds) {

		String stopwatchTime = "";

		long days = getDays(milliseconds);

		if (days > 0) {

			if (days == 1) {

				stopwatchTime += (days + " " + activity.getApplicationContext().getResources().getString(R.string.dayText));
			}
			if (days > 1) {

				stopwatchTime += (days + " " + activity.getApplicationContext().getResources().getString(R.string.daysText));
			}
        }

        stopwatchTime += " " + getFormatTime2(milliseconds, ".").toString();

		return stopwatchTime;
	}

	private SpannableStringBuilder getFormatTime(long milliseconds) {

		return getFormatTime(milliseconds, " ");
	}

    /**
     * Picks the shortest pattern that fits, with each passed threshold replacing the previous
     * choice. For example, 75,000 ms passes the one-minute check but not the ten-minute one and
     * becomes 1:15 00. Hours wrap at 24 because the day count is shown separately.
     */
    private SpannableStringBuilder getFormatTime(long milliseconds, String separator) {

        DateFormat df;

        // Older platforms get an extra fraction digit that is cut off after formatting
        if (Build.VERSION.SDK_INT <= 20) {
            separator = separator + "S";
        }

        df = new SimpleDateFormat("s" + separator + "SS",  Locale.US);

        if (milliseconds >= 1000 * 10) {
            df = new SimpleDateFormat("ss" + separator + "SS", Locale.US);
        }

        if (milliseconds >= 1000 * 60) {
            df = new SimpleDateFormat("m:ss" + separator + "SS", Locale.US);
        }

        if (milliseconds >= 1000 * 60 * 10) {
            df = new SimpleDateFormat("mm:ss" + separator + "SS", Locale.US);
        }

        if (milliseconds >= 1000 * 60 * 60) {
            df = new SimpleDateFormat("H:mm:ss" + separator + "SS", Locale.US);
        }

        if (milliseconds >= 1000 * 60 * 60 * 10) {
            df = new SimpleDateFormat("HH:mm:ss" + separator + "SS", Locale.US);
        }

        // UTC keeps the millisecond count from being shifted by the device time zone, so the value
        // formats as a duration.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = df.format(new Date(milliseconds));
        if (Build.VERSION.SDK_INT <= 20) {
            time = time.substring(0, time.length() - 1);
        }

        // Longer strings get a smaller enlargement: 1:15 00 has 7 characters and gets 1.35, while
        // anything over 8 characters, such as an hours value, gets 1.15.
        float relativeSize = 1.55f;

        if (time.length() > 5) {
            relativeSize = 1.35f;
        }

        if (time.length() > 8) {
            relativeSize = 1.15f;
        }

        SpannableStringBuilder  seconds = new SpannableStringBuilder(time);
        // Everything before the last three characters (the separator and the fraction digits) is
        // enlarged; the fraction stays at normal size.
        seconds.setSpan(new RelativeSizeSpan(relativeSize), 0, time.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        seconds.setSpan(new RelativeSizeSpan(1.00f), time.length() - 3, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return seconds;
    }

    private SpannableStringBuilder getFormatTime2(long milliseconds, String separator) {

        DateFormat df;

        if (Build.VERSION.SDK_INT <= 20) {
            separator = separator + "S";
        }

        // Always includes hours, minutes and seconds, so the result is at least 10 characters,
        // like 0:00:05.00, and the 1.15 size applies. The one-hour check repeats the same pattern.
        df = new SimpleDateFormat("H:mm:ss" + separator + "SS", Locale.US);

        if (milliseconds >= 1000 * 60 * 60) {
            df = new SimpleDateFormat("H:mm:ss" + separator + "SS", Locale.US);
        }

        if (milliseconds >= 1000 * 60 * 60 * 10) {
            df = new SimpleDateFormat("HH:mm:ss" + separator + "SS", Locale.US);
        }

        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = df.format(new Date(milliseconds));
        if (Build.VERSION.SDK_INT <= 20) {
            time = time.substring(0, time.length() - 1);
        }

        float relativeSize = 1.55f;

        if (time.length() > 5) {
            relativeSize = 1.35f;
        }

        if (time.length() > 8) {
            relativeSize = 1.15f;
        }

        SpannableStringBuilder  seconds = new SpannableStringBuilder(time);
        seconds.setSpan(new RelativeSizeSpan(relativeSize), 0, time.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        seconds.setSpan(new RelativeSizeSpan(1.00f), time.length() - 3, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return seconds;

    }

	/**
	 * Whole days by integer division, e.g. 200,000,000 ms gives 2; the hour, minute and second
	 * values computed after it are not returned.
	 */
	public long getDays(long milliseconds) {

		long days = milliseconds / (24*60*60*1000);
		milliseconds = milliseconds % (24*60*60*1000);
		long hours = milliseconds / (60*60*1000);
		milliseconds = milliseconds % (60*60*1000);
		long minutes = milliseconds / (60*1000);
		milliseconds = milliseconds % (60*1000);
		long seconds = milliseconds / (1000);
		milliseconds = milliseconds % (1000);

		return days;
	}

	private void removeData() {

		AlarmApp.removeStopwatch(activity);
	}

	private void saveData() {

		CurrentStopwatch currentStopwatch = new CurrentStopwatch();
		currentStopwatch.setMilliseconds(milliseconds);
		currentStopwatch.setModeStopwatch(modeStopwatch);
		currentStopwatch.setDataInit(dataInit);
		currentStopwatch.setLapList(listLap);
		// Stored as JSON through AlarmApp; loadData parses the same string back.
		AlarmApp.setStopwatch(activity, currentStopwatch.toJson());
	}

	/**
	 * Measures every adapter item with unspecified size limits, passing the previous view back in
	 * for reuse. It returns the largest measured width, or 0 for an empty adapter.
	 */
	public static int getWidestView(Context context, Adapter adapter) { 

		FrameLayout container = new FrameLayout(context); 
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
		int widestView = 0; 
		int adapterCount = adapter.getCount(); 

		View view = null; 

		for (int i = 0; i < adapterCount; i++) { 
			view = adapter.getView(i, view, container); 
			view.measure(widthMeasureSpec, heightMeasureSpec); 
			int width = view.getMeasuredWidth(); 
			if (width > widestView) 
			widestView = width; 
		} 

		return widestView; 
    } 

	/**
	 * The ring shows the current lap against the previous lap's duration, scaled so that 1000
	 * means equal; with one lap, the previous duration is that lap's total. Example: a previous
	 * lap of 10,000 ms and 5,000 ms into the current lap gives 500, and past 1000 the ring turns
	 * to the accent color. Nothing changes when there are no laps.
	 */
	private void runProgress() {

        if(listLap != null && listLap.size() > 0) {
            progressBarStopwatch.setIsPointerVisible(true);

            long milisecondsFirstLap = 0;
            if (listLap.size() > 0) {
                milisecondsFirstLap = listLap.get(0).getMilliseconds();
            }

			long milisecondsLastLap = 0;
			if (listLap.size() > 1) {
				milisecondsLastLap = listLap.get(1).getMilliseconds();
			}

			long milisecondsLastLapTotal = milisecondsFirstLap - milisecondsLastLap;
			long milisecondsFirstLapTotal = milliseconds - milisecondsFirstLap;

            long progressMilliseconds = 0;
			// A zero previous duration, as when a lap is taken at 0 ms, leaves progress at 0
			// instead of dividing by zero.
			if (milisecondsLastLapTotal > 0) {
				progressMilliseconds = milisecondsFirstLapTotal * 1000 / milisecondsLastLapTotal;
            }

            if (progressMilliseconds > 1000) {
                progressBarStopwatch.setCircleColor(activity.getApplicationContext().getResources().getColor(R.color.colorAccent));
            } else {
                progressBarStopwatch.setCircleColor(activity.getApplicationContext().getResources().getColor(R.color.colorTextMainDisOn));
            }

            progressBarStopwatch.setProgress((int) progressMilliseconds);

            if (listLap != null && listLap.size() > 0) {

                long currentLapTime = milliseconds - listLap.get(0).getMilliseconds();
                textViewCurrentLapHours.setText(getStopWatchTime(currentLapTime));
            }
        }
    }

    /**
     * Each lap records the total at the press and its own duration since the newest previous lap.
     * For example, laps at 10,000 and then 25,000 ms give lap 2 with 15,000 ms. The number
     * continues from the head lap, so numbering stays consistent after a restore.
     */
    private void addLap() {

		if (listLap == null) {

			listLap = new ArrayList<>();
		}

		int numberLap = 1;
		long timeLap = 0;
		if (listLap.size() > 0) {

			numberLap = listLap.get(0).getNumberLap() + 1;
			timeLap = listLap.get(0).getMilliseconds();
		}

		Lap lap = new Lap();

		lap.setNumberLap(numberLap);
		lap.setTimeLap(getTotalTime(milliseconds - timeLap));
		lap.setMilliseconds(milliseconds);
		lap.setAllTimeLap(getTotalTime(milliseconds));

		listLap.add(0, lap);
		adapter.notifyItemInserted(0);
		listviewLap.smoothScrollToPosition(0);
		textViewCurrentLapHours.setVisibility(View.VISIBLE);
    }

    /**
     * Saves a running or paused stopwatch so the next construction restores it, and removes stored
     * data when stopped. It then stops the tick loop and drops the handler and runnable, so
     * ticking needs playStopwatch again.
     */
    public void destroy() {

		if (modeStopwatch.equals(ModeStopwatch.pause) || modeStopwatch.equals(ModeStopwatch.run)) {
			saveData();
		}
		else {
			removeData();
		}

		if (handler != null) {
			if (stopwatchRunnable != null) {
				handler.removeCallbacks(stopwatchRunnable);
			}
			handler.removeCallbacksAndMessages(null);
		}
		stopwatchRunnable = null;
        handler = null;
    }
}
