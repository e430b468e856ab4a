/*
 * Main screen of the app. It shows one of four sections (the alarm list, the world clock, the
 * stopwatch or the timer) by switching which of four layouts is visible, and it remembers the
 * chosen section through AlarmApp. Stored alarms are drawn as table rows whose icon, tap and long
 * press toggle, edit or remove the alarm. onStart creates the clock and stopwatch objects and
 * reloads the alarms, and onStop destroys them. onResume creates the timer and registers the
 * broadcast receiver, and onPause destroys and unregisters them, so the receiver only acts while
 * the screen is in the foreground.
 */
package lorvavel.alarmClock;

import lorvavel.alarm.AlarmService;
import lorvavel.alarm.DataService;
import lorvavel.alarm.Manager;
import lorvavel.alarmClock.privacy.PrivacyConsent;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.billingService.ActionBillingType;
import lorvavel.billingService.AlarmBillingService;
import lorvavel.clock.AnalogClock;
import lorvavel.clock.Clock;
import lorvavel.clock.SearchCityActivity;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.Setting;
import lorvavel.entities.Week;
import lorvavel.stopwatch.ModeStopwatch;
import lorvavel.stopwatch.Stopwatch;
import lorvavel.themes.AppTheme;
import lorvavel.timer.Timer;
import lorvavel.util.DateUtils;
import lorvavel.util.IntentService;
import lorvavel.util.UrlType;
import lorvavel.util.Util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvavel.clock.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity  {

	/**
	 * Built once in onCreate, registered in onResume with the five actions that onReceive checks,
	 * and unregistered in onPause.
	 */
	BroadcastReceiver broadcast_reciever;

	/**
	 * Current section. setSection sets it, and the add button reads it to decide whether to open
	 * the alarm editor, open the city search or add a timer.
	 */
	ActiveTool activeTool;
	PrivacyConsent privacyConsent;
	AnalogClock analogClock;
	/**
	 * clock and stopwatch are recreated in every onStart and timer in every onResume, so they can
	 * still be null when the receiver or setSection first runs, which is why those paths check for
	 * null.
	 */
	Clock clock;
	Stopwatch stopwatch;
	Timer timer;

	/**
	 * Container of the alarm list. After setSection with a known name, exactly one of these four
	 * layouts is visible and the other three are GONE.
	 */
	RelativeLayout contentMain;
	RelativeLayout contentClock;
	RelativeLayout contentStopwatch;
	RelativeLayout contentTimer;

	TextView textAdd;
	DrawerLayout drawer_layout;

	DataService dataService;

	/**
	 * Each constant's string is the same text that setSection compares against and that Gson uses
	 * through the annotations, so ActiveTool.timer.toString() gives "timer", and that value
	 * selects the timer layout.
	 */
	public enum ActiveTool{
		@SerializedName("alarm") alarm("alarm"),
		@SerializedName("clock") clock("clock"),
		@SerializedName("stopwatch") stopwatch("stopwatch"),
		@SerializedName("timer") timer("timer");
		private final String name;

		ActiveTool(String s) {
			name = s;
		}

		/**
		 * Exact, case-sensitive comparison with the stored name, so "Alarm" does not match alarm.
		 */
		public boolean equalsName(String otherName) {
			return name.equals(otherName);
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Kept for the purchase flow. onActivityResult forwards the purchase result to it, the buy
	 * menu item replaces it, and onDestroy releases it.
	 */
	AlarmBillingService alarmBillingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that views inflated from the layout pick
		// it up.
		AppTheme.applyTheme(this);
		activeTool = AlarmApp.getActiveTool();
		dataService = new DataService(getApplicationContext());
		setContentView(R.layout.activity_main);
		contentMain = (RelativeLayout)findViewById(R.id.LayoutApp);
		contentClock = (RelativeLayout)findViewById(R.id.LayoutClock);
		contentStopwatch = (RelativeLayout)findViewById(R.id.LayoutStopwatch);
		contentTimer = (RelativeLayout)findViewById(R.id.LayoutTimer);
		analogClock = (AnalogClock)contentClock.findViewById(R.id.analogClock);

		// The section is chosen in three passes, and each later pass overrides the earlier one:
		// first the saved tool, then a "section" extra in the launch intent, and finally the
		// system show-alarms action, which always forces the alarm list.
		setSection(activeTool.toString());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String section = extras.getString("section");
			if(section != null){
				setSection(section);
			}
		}

		if(getIntent().getAction()!=null)
			if(AlarmClock.ACTION_SHOW_ALARMS.equals(getIntent().getAction())){
				setSection(ActiveTool.alarm.toString());
			}

		// Stores the device's current time zone id only when AlarmApp returns an empty id. Any
		// exception leaves the stored value unchanged.
		try {
			String timezone = AlarmApp.getTimeZoneId(getApplicationContext());
			if ("".equals(timezone)) {
				Calendar cal = Calendar.getInstance();
				TimeZone tz = cal.getTimeZone();
				String timeZone_id = tz.getID();
				AlarmApp.putTimeZoneId(getApplicationContext(), timeZone_id);
			}
		}catch (Exception ex){}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Only API levels above S_V2 (33 and later) have the POST_NOTIFICATIONS runtime
		// permission. The launcher is registered here in onCreate because an activity result
		// launcher has to be registered before the activity is started.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ){
			if (ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityResultLauncher<String> requestPermissionLauncher =
						registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
							if (isGranted) {
							} else {
								// Notification permission denied: explain and offer the app settings
								String titleMessage = getApplicationContext().getResources().getString(R.string.titleStoragePermission);
								String body = getApplicationContext().getResources().getString(R.string.explanationNotificationPermission);
								showExplanation(titleMessage,body,Manifest.permission.POST_NOTIFICATIONS, 1);
							}
						});

				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		//Check full version purchase
		new AlarmBillingService(this, ActionBillingType.checkInAppFull01, null).destroy();
		// The instance just above runs the full-version purchase check and is destroyed right
		// away. This second instance stays in the field for purchases and is released in
		// onDestroy.
		alarmBillingService=  new AlarmBillingService(this);
		// The consent dialog is shown only while no consent is recorded. Its flag is the negation
		// of the region check, so it is true when the region needs consent.
		if (!AlarmApp.isConsentPrivacy(this))
			(privacyConsent = new PrivacyConsent(this, !AlarmApp.isRegionNoRequiredConsent(this))).Show();

		// The toolbar is used as the action bar with its title, logo and up arrow turned off.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		NavigationView navigationView = (NavigationView) findViewById(R.id.navOptions);
		if (navigationView != null) {
			Menu menu = navigationView.getMenu();
			if (menu != null) {
				// The buy-full item is always hidden. The support and rating items follow
				// compile-time flags in Constants, and any failure while looking them up is
				// ignored.
				final MenuItem buyFullItem = menu.findItem(R.id.action_buyFullApp);
				if (buyFullItem != null) {
					buyFullItem.setVisible(false);
				}
				try {
					final MenuItem action_support = menu.findItem(R.id.action_support);
					if (action_support != null)
						action_support.setVisible(Constants.SHOW_SUPPORT_APP);
					MenuItem ratingItem = menu.findItem(R.id.action_ratting);
					if (ratingItem != null) {
						if (!Constants.SHOW_RATE_APP)
							ratingItem.setVisible(false);
						 else
							ratingItem.setVisible(true);
					}
				}catch (Exception e){}
			}

		}
		// Drawer items go through onOptionsItemSelected, so the drawer and the options menu share
		// one handler. The drawer is closed after each selection.
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						onOptionsItemSelected(menuItem);
						drawer_layout.closeDrawers();
						return true;
					}
				});
		TextView iconMore = (TextView) findViewById(R.id.textMoreMenu);
		TextView textAdd = (TextView) findViewById(R.id.textAdd);
		// The add button does something different in each section: the alarm section opens the
		// editor in "new" mode and finishes this activity, the clock section opens the city
		// search, and the timer section adds a timer. The stopwatch section does nothing, because
		// setSection hides the button there.
		textAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activeTool.equals(ActiveTool.alarm)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), CreateAlarmActivity.class);
					Bundle params = new Bundle();
					params.putString("modeScreen", "new");
					intent.putExtras(params);
					startActivity(intent);
					finish();
				}
				if (activeTool.equals(ActiveTool.clock)){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SearchCityActivity.class);
					startActivity(intent);
				}
				if (activeTool.equals(ActiveTool.timer)){
					if (timer!=null)
						timer.addTimer();
				}
			}
		});
		// The "more" icon opens the navigation drawer from the start edge.
		registerForContextMenu(iconMore);
		iconMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawer_layout.openDrawer(GravityCompat.START);
			}
		});
		// Clears the scroll view's margins. A failure, for example if the view is missing, is only
		// logged.
		try {
			ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sv.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			sv.setLayoutParams(params);
		}catch(Exception ex){
			Log.e("CreateAlarmActivity", Log.getStackTraceString(ex));
		}
		// Filter Actions
		broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Messages about updates: "updateMainActivity" calls onStart again, which rebuilds
				// the clock and stopwatch and reloads the alarm list. The three timer-related
				// actions switch to the timer section, reload the timers and add a page id.
				// "stopwatchTimerChanged" and "updateAll" refresh the stopwatch.
				String action = intent.getAction();
				if (action.equals("updateMainActivity")) {
					onStart();
				}
				if (action.equals("updateTimer")) {
					if (timer!=null) {
						setSection(ActiveTool.timer.toString());
						timer.load();
						timer.addNewPageId();
					}
				}
				if (action.equals("moreTimeTimer")) {
					if (timer!=null) {
						setSection(ActiveTool.timer.toString());
						timer.load();
						timer.addNewPageId();
					}
				}
				if (action.equals("stopwatchTimerChanged"))
					if (stopwatch!=null)
						stopwatch.updateStopWatch();

				if (action.equals("updateAll")) {
					if (stopwatch!=null)
						stopwatch.updateStopWatch();
					if (timer!=null) {
						setSection(ActiveTool.timer.toString());
						timer.load();
						timer.addNewPageId();
					}
				}
			}
		};
	}

	//Explains a denied permission and offers to open the app settings
	private void showExplanation( String title, String message, String permission, int token) {
		// The negative button only dismisses the dialog. The positive button opens the system
		// app-details settings for this package through a "package" URI, where the user can grant
		// the denied permission.
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message)
				.setNegativeButton(getApplicationContext().getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setPositiveButton(getApplicationContext().getResources().getString(R.string.settingText), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent();
						intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package",getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Switches the visible section by name. A null name changes nothing. An unknown name only
	 * turns off keep-screen-on and shows the add button. Each known name updates activeTool, saves
	 * it through AlarmApp, shows its own layout and hides the other three.
	 */
	private void setSection(String section){
		if(section != null){
			// Keep-screen-on is always turned off first. Only the stopwatch branch turns it back
			// on, and only while the stopwatch is in run mode.
			Util.keepScreenOff(this);

			TextView textAdd = (TextView) findViewById(R.id.textAdd);
			if(textAdd !=null)
				textAdd.setVisibility(View.VISIBLE);
			if (section.equals(ActiveTool.alarm.toString())){
				activeTool = ActiveTool.alarm;
				AlarmApp.setActiveTool(activeTool);
				if(contentMain != null){
					this.contentMain.setVisibility(View.VISIBLE);
				}
				if(contentClock != null){
					this.contentClock.setVisibility(View.GONE);
				}
				if(contentStopwatch !=null){
					this.contentStopwatch.setVisibility(View.GONE);
				}
				if(contentTimer !=null){
					this.contentTimer.setVisibility(View.GONE);
				}
			}
			if (section.equals(ActiveTool.clock.toString())){
				activeTool = ActiveTool.clock;
				AlarmApp.setActiveTool(activeTool);
				if(contentMain != null){
					this.contentMain.setVisibility(View.GONE);
				}
				if(contentClock != null){
					this.contentClock.setVisibility(View.VISIBLE);
				}
				if(contentStopwatch !=null){
					this.contentStopwatch.setVisibility(View.GONE);
				}
				if(contentTimer !=null){
					this.contentTimer.setVisibility(View.GONE);
				}
			}
			if (section.equals(ActiveTool.stopwatch.toString())){
				activeTool = ActiveTool.stopwatch;
				AlarmApp.setActiveTool(activeTool);
				if(contentMain != null){
					this.contentMain.setVisibility(View.GONE);
				}
				if(contentClock != null){
					this.contentClock.setVisibility(View.GONE);
				}
				if(contentStopwatch !=null){
					this.contentStopwatch.setVisibility(View.VISIBLE);
				}
				if(contentTimer !=null){
					this.contentTimer.setVisibility(View.GONE);
				}
				// The stopwatch section has no add action, so the add button is hidden.
				if(textAdd !=null)
					textAdd.setVisibility(View.GONE);
				if (stopwatch!=null){
					if (ModeStopwatch.run.equals(stopwatch.getModeStopwatch()))
						Util.keepScreenOn(this);
				}
			}
			if (section.equals(ActiveTool.timer.toString())){
				activeTool = ActiveTool.timer;
				AlarmApp.setActiveTool(activeTool);
				if(contentMain != null){
					this.contentMain.setVisibility(View.GONE);
				}
				if(contentClock != null){
					this.contentClock.setVisibility(View.GONE);
				}
				if(contentStopwatch !=null){
					this.contentStopwatch.setVisibility(View.GONE);
				}
				if(contentTimer !=null){
					this.contentTimer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Passes the UMP build flag to AlarmApp's two-argument overload, which takes this activity as
	 * its context.
	 */
	private void isRegionNoRequiredConsent(boolean isUMPBuild){

			AlarmApp.isRegionNoRequiredConsent(this,isUMPBuild);


	}

	/**
	 * Reads every alarm from the SQLite store and renders the list.
	 */
	public List<Alarm> loadAlarm() {
		AlarmSQLiteService dbAlarm = new AlarmSQLiteService(getApplicationContext());
		return loadAlarm(dbAlarm.getAllAlarms(getApplicationContext()));
	}
	/**
	 * Rebuilds the table from scratch: it removes all rows and then adds one row per alarm. The
	 * "no alarm set" label is shown only when the list is empty. The same list object is returned.
	 */
	public List<Alarm> loadAlarm(List<Alarm> listAlarms) {
		TableLayout tableLayout = (TableLayout) findViewById(R.id.tblLayoutMain);
		TextView textNoAlarmSet = (TextView) findViewById(R.id.textNoAlarmSet);
		tableLayout.removeAllViews();

		textNoAlarmSet.setVisibility(View.VISIBLE);
		if (listAlarms.size() > 0)
			textNoAlarmSet.setVisibility(View.GONE);
		for (final Alarm alarm : listAlarms)
			renderAlarm(alarm);
		return listAlarms;
	}

	/**
	 * Flips the alarm's active flag and saves it through Manager.updateAlarm with true, then
	 * redraws the list. An alarm with no repeat days gets a one-off schedule here, whether it is
	 * being turned on or off. That schedule is the alarm's time today if it is still ahead,
	 * otherwise tomorrow.
	 */
	private void toggleAlarm(final int code){
		AlarmSQLiteService dbAlarm = new AlarmSQLiteService(getApplicationContext());
		Alarm alarm = dbAlarm.getAlarm(getApplicationContext(), code);
		alarm.setActive(!alarm.isActive());
		if (alarm.getWeek()==null)
			alarm.setWeek(new Week(new ArrayList<>()));

		if (alarm.getWeek().getDaysOn().size()==0){
			Calendar calSystem = Calendar.getInstance();
			calSystem.setTime(new Date());

			Calendar calAlarm = Calendar.getInstance();
			calAlarm.setTime(alarm.getTime());
			Calendar calAlarmDate = Calendar.getInstance();
			calAlarmDate.setTime(new Date());
			calAlarmDate.set(Calendar.HOUR_OF_DAY,calAlarm.get(Calendar.HOUR_OF_DAY));
			calAlarmDate.set(Calendar.MINUTE,calAlarm.get(Calendar.MINUTE));

			// Example: at 14:30 an alarm set for 07:00 gives today 07:00, which is before now, so
			// tomorrow is used. If the time is 07:00 as well, calSystem was created a few
			// milliseconds before calAlarmDate, which kept the current seconds, so the after()
			// test fails. The hour and minute check then also moves the alarm to tomorrow.
			if (calSystem.after(calAlarmDate))
				calSystem.add(Calendar.DATE, 1);
			else if (calSystem.get(Calendar.HOUR_OF_DAY)==calAlarmDate.get(Calendar.HOUR_OF_DAY) &&
					calSystem.get(Calendar.MINUTE)==calAlarmDate.get(Calendar.MINUTE))
				calSystem.add(Calendar.DATE, 1);

			// The one-off schedule is stored two ways: the chosen day-of-week (Calendar constants,
			// Sunday = 1) becomes the only day on, and the full date becomes the only entry in
			// listDates.
			List<Integer> daysOn = new ArrayList<>();;
			daysOn.add(calSystem.get(Calendar.DAY_OF_WEEK));
			alarm.setWeek(new Week(daysOn));

			alarm.setListDates(new ArrayList<>());
			alarm.getListDates().add(calSystem.getTime());
		}

		Manager.updateAlarm(getApplicationContext(),code,alarm,true);
		loadAlarm();
	}

	/**
	 * For each inactive alarm that does not repeat weekly and has dates, checks whether any stored
	 * date, combined with the alarm's hour and minute, is at or before the current minute. Such
	 * alarms are handed to Manager.fitAlarms one by one.
	 */
	private void  checkDaysDisabledAlarm(List<Alarm> listAlarms){
		for (final Alarm alarm : listAlarms) {
			boolean checkActive = false;
			if (!alarm.isActive() && !alarm.isRepeatWeekly() && alarm.getListDates() != null) {
				for (Date date : alarm.getListDates()) {
					Calendar calAlarmDate = Calendar.getInstance();
					calAlarmDate.setTime(date);
					calAlarmDate.set(Calendar.HOUR_OF_DAY, DateUtils.getPropetyDate(alarm.getTime(),"hourOfDay"));
					calAlarmDate.set(Calendar.MINUTE, DateUtils.getPropetyDate(alarm.getTime(),"minutes"));
					// Seconds and milliseconds are zeroed on both sides, so the before-or-equal
					// test works to the minute. Example: alarm 07:00 and now 07:00:45 count as
					// equal.
					calAlarmDate.set(Calendar.SECOND, 0);
					calAlarmDate.set(Calendar.MILLISECOND, 0);

					Date systemDate = new Date();
					Calendar calSystem = Calendar.getInstance();
					calSystem.setTime(systemDate);
					calSystem.set(Calendar.SECOND, 0);
					calSystem.set(Calendar.MILLISECOND, 0);

					if (calAlarmDate.before(calSystem) || calAlarmDate.equals(calSystem))
						checkActive = true;
				}
			}
			if (checkActive)
				Manager.fitAlarms(getApplicationContext(),alarm);
		}
	}

	/**
	 * Removes the alarm through Manager and then redraws the list so that its row disappears.
	 */
	private void removeAlarm(final int code){

		Manager.removeAlarm(getApplicationContext(), code);
		loadAlarm();
	}

	/**
	 * Opens the editor in "edit" mode for this alarm code and finishes this activity, as the add
	 * button does for new alarms.
	 */
	private void updateAlarm(final int code){

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CreateAlarmActivity.class);
		Bundle params = new Bundle();
		params.putInt("idAlarm", code);
		params.putString("modeScreen", "edit");
		intent.putExtras(params);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows a cancelable dialog with a title, a message and an OK button. It is used when a row
	 * tag cannot be parsed as an alarm code.
	 */
	private void shosMessage(String title, String cadena){
		android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(MainActivity.this);
		adb.setMessage(cadena);
		adb.setTitle(title);
		adb.setPositiveButton("OK", null);
		adb.setCancelable(true);
		adb.create().show();
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()	{
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds one letter per day from the weekdaysShort resource, rotated to start at the first day
	 * of the week. The resource is read as at least seven characters in Sunday-first order.
	 * Example: with Monday first (2), the indices are 1 to 6 and then 0, so Sunday's letter ends
	 * up last.
	 */
	private String getDaysWeekVerbatim(){
		char[] verbatimDays = getResources().getString(R.string.weekdaysShort).toCharArray();
		Calendar myCalendar = Calendar.getInstance();
		int firstDayOfWeek = getFirstDayOfWeek();
		int i = firstDayOfWeek -1;
		String verbatimDaysWeek = "";
		for (int d = firstDayOfWeek; d < (firstDayOfWeek + 7); d++) {
			if(i > 6)
				i = 0;
			verbatimDaysWeek += verbatimDays[i];
			i++;
		}
		return verbatimDaysWeek;
	}

	/**
	 * Uses the locale's first day of the week unless the app setting stores a positive value.
	 * Values are Calendar constants, Sunday = 1.
	 */
	private int getFirstDayOfWeek(){
		int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();;

		Setting setting = AlarmApp.getAppSetting(this);
		if (setting!=null){
			if (setting.getFirstDayOfWeek()>0)
				firstDayOfWeek = setting.getFirstDayOfWeek();
		}
		return firstDayOfWeek;
	}

	/**
	 * Colors each day letter from getDaysWeekVerbatim. d - firstDayOfWeek is the letter's
	 * position, and i is the matching Calendar day, which wraps from 8 back to 1. For example,
	 * with Monday first, position 6 maps to Sunday. An active alarm uses the primary color on its
	 * days and the main text color on the others. An inactive alarm uses the "DisOn" and "Dis"
	 * colors instead.
	 */
	private Spannable getAlarmDayWeek(Alarm alarm) {

		Calendar myCalendar = Calendar.getInstance();
		int firstDayOfWeek = getFirstDayOfWeek();

		Spannable daysBold = new SpannableString(getDaysWeekVerbatim());
		int value = Build.VERSION.SDK_INT;
		for (int d = firstDayOfWeek, i = firstDayOfWeek; d < (firstDayOfWeek + 7); d++, i++) {
			if(i > 7)
				i = 1;

			// The same four colors are chosen in both branches. API 23 (M) and later use the
			// getColor overload that takes a theme, and older levels use the one-argument form.
			if (value < Build.VERSION_CODES.M){
				if(alarm.isActive()) {
					if(alarm.getWeek() != null && alarm.getWeek().isTodayOn(i)){
						ForegroundColorSpan primarySpan = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorPrimary));
						daysBold.setSpan(primarySpan, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else {
						ForegroundColorSpan colorTextMain = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMain));
						daysBold.setSpan(colorTextMain, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}else{
					if(alarm.getWeek() != null && alarm.getWeek().isTodayOn(i)){
						ForegroundColorSpan colorTextMainDis = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMainDisOn));
						daysBold.setSpan(colorTextMainDis, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						ForegroundColorSpan colorTextMain = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMainDis));
						daysBold.setSpan(colorTextMain, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}else {
				if(alarm.isActive()) {
					if(alarm.getWeek() != null && alarm.getWeek().isTodayOn(i)){
						ForegroundColorSpan primarySpan = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorPrimary,null));
						daysBold.setSpan(primarySpan, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else {
						ForegroundColorSpan colorTextMain = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMain,null));
						daysBold.setSpan(colorTextMain, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}else{
					if(alarm.getWeek() != null && alarm.getWeek().isTodayOn(i)){
						ForegroundColorSpan colorTextMainDis = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMainDisOn,null));
						daysBold.setSpan(colorTextMainDis, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else{
						ForegroundColorSpan colorTextMain = new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.colorTextMainDis,null));
						daysBold.setSpan(colorTextMain, d - firstDayOfWeek, d - firstDayOfWeek + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return daysBold;
	}

	/**
	 * Inflates one row for the alarm and appends it to the main table. The 12-hour layout is used
	 * only when the setting says twelve. With no setting, the format defaults to 24-hour. The icon
	 * and the row each carry the alarm code as an Integer tag, which the handlers parse back. If
	 * parsing fails, an error dialog is shown instead of the action.
	 */
	private void renderAlarm(final Alarm alarm) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Setting setting = AlarmApp.getAppSetting(this);
		ClockFormat clockFormat = ClockFormat.twentyFour;
		if (setting!=null)
			clockFormat = setting.getClockFormat();

		View item = null;

		if (ClockFormat.twelve.equals(clockFormat))
			item = inflater.inflate(R.layout.alarm_main_ampm, null, false);
		else
			item = inflater.inflate(R.layout.alarm_main, null, false);

		final TableLayout tableLayout = (TableLayout) findViewById(R.id.tblLayoutMain);
		final TableRow rowAlarm = (TableRow) item.findViewById(R.id.TableRowAlarmMain);
		final ImageView iconAlarm = (ImageView) item.findViewById(R.id.imgClock);
		final ImageView iconRepeat = (ImageView) item.findViewById(R.id.imgRepeat);
		final TextView textTypeAlarm = (TextView) item.findViewById(R.id.textTypeAlarmRepeat);
		final TextView textViewHourAlarm = (TextView) item.findViewById(R.id.textViewHourAlarm);
		final TextView textAlarm = (TextView) item.findViewById(R.id.textAlarm);

		textTypeAlarm.setText("");
		textTypeAlarm.setText(getAlarmDayWeek(alarm));
		textAlarm.setText(Util.getShortened(alarm.getName(),
				getResources().getString(R.string.alarmText)));

		iconAlarm.setClickable(true);
		iconAlarm.setTag(Integer.valueOf(alarm.getCode()));
		// Tapping the alarm icon toggles the alarm on or off. Tapping the row opens the editor,
		// and a long press offers edit or remove.
		iconAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int code = Integer.parseInt(v.getTag().toString());
					toggleAlarm(code);
				} catch(NumberFormatException nfe) {
					shosMessage(getResources().getString(R.string.ErrorText),
							getResources().getString(R.string.errorCanNotActivateAlarm));
				}
			}
		});

		rowAlarm.setTag(Integer.valueOf(alarm.getCode()));
		rowAlarm.setLongClickable(true);

		iconAlarm.setImageDrawable(AppTheme.getAttributeDrawable(getApplicationContext(), R.attr.imgApp,
				getResources().getDrawable(R.drawable.alarm_icon)));

		// An inactive alarm gets the dimmed icon, repeat image and text styles. The
		// text-appearance call that takes only a style exists from API 23 (M), and older levels
		// need the form that takes a context.
		if (!alarm.isActive()) {
			iconAlarm.setImageDrawable(AppTheme.getAttributeDrawable(getApplicationContext(), R.attr.imgAppDis,
					getResources().getDrawable(R.drawable.alarm_icon_dis)));
			iconRepeat.setImageResource(R.drawable.repeat_dis);
			int value = Build.VERSION.SDK_INT;
			if (value < Build.VERSION_CODES.M) {
				textTypeAlarm.setTextAppearance(getApplicationContext(), R.style.TextTypeAlarmRepeatDis);
				textViewHourAlarm.setTextAppearance(getApplicationContext(), R.style.TextMainHourDis);
				textAlarm.setTextAppearance(getApplicationContext(), R.style.TextTypeAlarmDis);
			} else {
				textTypeAlarm.setTextAppearance(R.style.TextTypeAlarmRepeatDis);
				textViewHourAlarm.setTextAppearance(R.style.TextMainHourDis);
				textAlarm.setTextAppearance(R.style.TextTypeAlarmDis);
			}
		}
		// A one-off alarm has no repeat icon, so the name text is padded to fill its place. The
		// padding differs between the 12-hour and 24-hour layouts.
		if (!alarm.isRepeatWeekly()) {
			DisplayMetrics dM = textAlarm.getResources().getDisplayMetrics();
			iconRepeat.setVisibility(View.GONE);

			if (ClockFormat.twelve.equals(clockFormat))
				textAlarm.setPadding(Util.convertDp(1,dM),Util.convertDp(10,dM),Util.convertDp(0,dM),0);
			else
				textAlarm.setPadding(Util.convertDp(21,dM),Util.convertDp(10,dM),Util.convertDp(20,dM),0);
		}

		rowAlarm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				// Dialog position 0 edits the alarm and position 1 removes it. The title is the
				// alarm's stored name, or the generic alarm text if it has none.
				final CharSequence[] items = { getResources().getString(R.string.EditText), getResources().getString(R.string.RemoveText)};
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getAlarmName(v.getTag()));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if(item == 0){
							try {
								int code = Integer.parseInt(v.getTag().toString());
								updateAlarm(code);
							} catch(NumberFormatException nfe) {
								shosMessage(getResources().getString(R.string.ErrorText),
										getResources().getString(R.string.errorCanNotEditAlarm));
							}
						}
						if(item == 1){
							try {
								int code = Integer.parseInt(v.getTag().toString());
								removeAlarm(code);
							} catch(NumberFormatException nfe) {
								shosMessage(getResources().getString(R.string.ErrorText),
										getResources().getString(R.string.errorCanNotRemoveAlarm));
							}
						}
					}
				});
				android.app.AlertDialog alert = builder.create();
				ListView listView = alert.getListView();
				listView.setDivider(new ColorDrawable(Color.GRAY)); // divider with color
				listView.setDividerHeight(1);
				alert.setCanceledOnTouchOutside(true);
				alert.show();
				return true;
			}
		});
		rowAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int code = Integer.parseInt(v.getTag().toString());
					updateAlarm(code);
				} catch(NumberFormatException nfe) {
					shosMessage(getResources().getString(R.string.ErrorText),
							getResources().getString(R.string.errorActivateAlarmText));
				}
			}
		});
		((LinearLayout) rowAlarm.getParent()).removeView(rowAlarm);
		// The row was detached from its inflated parent just above, because a view can belong to
		// only one parent before it is added to the table. The hour text is filled only when the
		// alarm has a time.
		TextView t = (TextView) rowAlarm.findViewById(R.id.textViewHourAlarm);
		if (t != null)
			if (alarm.getTime() != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
				if (ClockFormat.twelve.equals(clockFormat)) {
					// "hh:mm" always gives five characters, so the AM/PM suffix starts at index 5
					// and is drawn at 35% size. Example: 19:05 becomes "07:05" followed by the PM
					// string, and the span covers 5 to 5 + its length.
					SimpleDateFormat dateFormatAm = new SimpleDateFormat("hh:mm");
					Calendar cal = Calendar.getInstance();
					cal.setTime(alarm.getTime());
					String amPm = "";
					if (cal.get(Calendar.AM_PM) == Calendar.AM) {
						amPm = getResources().getString(R.string.am);
					} else {
						amPm = getResources().getString(R.string.pm);
					}
					final SpannableStringBuilder timeSpannable = new SpannableStringBuilder(dateFormatAm.format(alarm.getTime())+amPm);
					timeSpannable.setSpan(new RelativeSizeSpan(.35f), 5, 5 + amPm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					t.setText(timeSpannable);
				} else
					t.setText(dateFormat.format(alarm.getTime()));
		}

		// The row spans the table's width, wraps its height and gets a 2-pixel margin on every
		// side.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 2, 2, 2);

		rowAlarm.setLayoutParams(params);
		tableLayout.addView(rowAlarm);
	}

	/**
	 * Returns the stored name of the alarm whose code is in the tag. It falls back to the generic
	 * alarm text for a null tag, an unparseable code (which leaves -1, so no lookup is made), a
	 * missing alarm or an empty name. Errors are logged.
	 */
	private String getAlarmName(Object tag){
		String alarmName = getResources().getString(R.string.alarmText);
		if (tag!=null) {
			try {
				AlarmSQLiteService dbAlarm = new AlarmSQLiteService(getApplicationContext());
				int code = -1;
				try {
					code = Integer.parseInt(tag.toString());
				} catch (NumberFormatException nfe) {
					Log.e("MainActivity",Log.getStackTraceString(nfe) );
				}
				if (code > -1) {
					Alarm alarm = dbAlarm.getAlarm(getApplicationContext(), code);
					if (alarm != null)
						if (alarm.getName() != null)
							if (alarm.getName().length() > 0)
								alarmName = alarm.getName();
				}
			} catch (Exception e) {
				Log.e("MainActivity",Log.getStackTraceString(e) );
			}
		}
		return alarmName;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the full-version purchase request is forwarded to the billing service. Every result
		// still reaches super.
		if (requestCode == Constants.REQUEST_CODE_BUY_FULL01)
			alarmBillingService.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Enables dividers between menu groups. Returning true lets the menu be shown.
		MenuCompat.setGroupDividerEnabled(menu, true);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_help) {
			//Go to help page
			IntentService.goToUrl(getApplicationContext(), Util.getUrlLanguage(UrlType.helpPage));
			return true;
		}
		if (itemId == R.id.action_pricacyPolicy) {
			//Go to privacy policy page
			IntentService.goToUrl(getApplicationContext(), Util.getUrlLanguage(UrlType.privacyPolicy));
			return true;
		}
		if (itemId == R.id.action_buyFullApp) {
			alarmBillingService = new AlarmBillingService(this, ActionBillingType.buyInAppFull01,Constants.INAPP_FULL01_ID);
			return true;
		}
		if (itemId == R.id.action_setting) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), SettingActivity.class);
			startActivity(intent);
			return true;
		}
		if (itemId == R.id.action_support) {
			Intent intentSupport = new Intent();
			intentSupport.setClass(getApplicationContext(), SupportActivity.class);
			startActivity(intentSupport);
			return true;
		}
		if (itemId == R.id.action_ratting) {
			Intent intentRatting = new Intent();
			intentRatting.setClass(getApplicationContext(), RatingActivity.class);
			startActivity(intentRatting);
			return true;
		}
		if (itemId == R.id.action_shareApp) {
			// Opens a chooser for plain text whose subject is the app description and whose body
			// is a store link built from this app's package name.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.app_DesName));
			String sAux = "https://play.google.com/store/apps/details?id=" + getPackageName();
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					sAux);
			startActivity(Intent.createChooser(shareIntent,
					getResources().getString(R.string.textShare)));
		}
		if (itemId == R.id.action_Alarm) {
			setSection(ActiveTool.alarm.toString());
			return true;
		}
		if (itemId == R.id.action_Clock) {
			setSection(ActiveTool.clock.toString());
			return true;
		}
		if (itemId == R.id.action_stopwatch) {
			setSection(ActiveTool.stopwatch.toString());
			return true;
		}
		if (itemId == R.id.action_timer) {
			setSection(ActiveTool.timer.toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new Timer is created on every resume and destroyed in onPause. The filter lists
		// exactly the five actions that onReceive handles.
		timer = new Timer(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("updateMainActivity");
		filter.addAction("updateAll");
		filter.addAction("updateTimer");
		filter.addAction("moreTimeTimer");
		filter.addAction("stopwatchTimerChanged");
		registerReceiver(broadcast_reciever, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws if the receiver is not registered. Any such exception is only
		// logged, so the timer is still destroyed.
		try {
			unregisterReceiver(broadcast_reciever);
		} catch (Exception e) {
			Log.e("AlarmSoundingActivity", Log.getStackTraceString(e));
		}
		timer.destroy();
	}

	@Override protected void onStop() {
		// Releases the clock and stopwatch that onStart created, so each start/stop cycle creates
		// and releases its own pair.
		super.onStop();
		clock.destroy();
		stopwatch.destroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		clock = new Clock(this,analogClock);
		stopwatch = new Stopwatch(this);
		AlarmSQLiteService dbAlarm = new AlarmSQLiteService(getApplicationContext());
		List<Alarm> listAlarms = dbAlarm.getAllAlarms(getApplicationContext());
		try {
			Manager manager = new Manager();
			if (!manager.hasAllAlarmActiveOperative(getApplicationContext(), listAlarms)) {
				Manager.fitAlarms(this.getApplication());
				listAlarms = dbAlarm.getAllAlarms(getApplicationContext());
			}else
				checkDaysDisabledAlarm(listAlarms);
		} catch (Exception ex) {
			Log.e("MainActivity",Log.getStackTraceString(ex) );
			Intent restartAlarmService = new Intent(getApplicationContext(),AlarmService.class);
			getApplicationContext().startService(restartAlarmService.putExtra("actionService","restartAlarms"));
			listAlarms = dbAlarm.getAllAlarms(getApplicationContext());
		}
		loadAlarm(listAlarms);
	}

	@Override public void onDestroy(){
		// Releases the billing service kept in the field before the activity is torn down.
		alarmBillingService.destroy();
		super.onDestroy();
	}
}
