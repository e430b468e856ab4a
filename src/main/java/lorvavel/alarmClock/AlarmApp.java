/*
 * Static helpers that hold the app's user settings and a few runtime flags. Every stored value
 * goes through the default SharedPreferences of the application context, written with commit, so
 * the Activity and Context overloads read and write the same store. Getters return a fixed default
 * when a key is absent, and the consent, personalized-ads and purchase getters fall back to
 * DataService and store its answer. getAppSetting and setAppSetting translate between these
 * separate keys and one Setting object, with the timer presets, timer ringtone and timers data
 * kept as JSON strings. The active tool, the alarm screen state and the timer-sounding flag live
 * only in static fields of the running process.
 */
package lorvavel.alarmClock;

import lorvavel.alarm.DataService;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.ClockFormat;
import lorvavel.entities.ClockStyle;
import lorvavel.entities.DefaultValueTimer;
import lorvavel.entities.DefaultValuesTimer;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.ScreenState;
import lorvavel.entities.Setting;
import lorvavel.entities.Sound;
import lorvavel.entities.TimersData;
import lorvavel.entities.VisibilitySelectorClockStyle;
import lorvavel.entities.actionButton;
import lorvavel.entities.alarmType;
import lorvavel.ringtone.RingtoneService;
import lorvavel.themes.AppTheme;
import lorvavel.themes.Themes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvavel.clock.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmApp {


    /**
     * Held only in memory: it starts at clock in every new process and is never written to
     * preferences.
     */
    private static MainActivity.ActiveTool activeTool= MainActivity.ActiveTool.clock;

    /**
     * Alarm screen state read by AlarmLauncher; it stays null until putScreenState or
     * getScreenState creates one.
     */
    private  static ScreenState screenState;


    public static MainActivity.ActiveTool getActiveTool() {
        return activeTool;
    }

    public static void setActiveTool(MainActivity.ActiveTool activeTool) {
        AlarmApp.activeTool = activeTool;
    }

    public static boolean isTimerSounding() {
        return isTimerSounding;
    }

    public static void setTimerSounding(boolean timerSounding) {
        isTimerSounding = timerSounding;
    }

    /**
     * In-memory flag, false again whenever the class is loaded in a new process.
     */
    private static boolean isTimerSounding = false;

    /**
     * Replaces the whole state object instead of changing the current one, so code still holding
     * the previous ScreenState keeps the old values.
     */
    public static void putScreenState(ScreenState.StateScreen  state, Alarm alarm, long initSnoozeTime){
        screenState = new ScreenState();
        screenState.setAlarm(alarm);
        screenState.setState(state);
        screenState.setInitSnoozeTime(initSnoozeTime);
    }

    /**
     * Creates an empty ScreenState on first access, so this getter never returns null, though the
     * state and alarm inside it may still be unset.
     */
    public static ScreenState getScreenState(){
        if(screenState == null){
            screenState = new ScreenState();
        }
        return screenState;
    }

    public static void removePreference (Activity activity, String key){
        // Uses the application context so the preference file is the same whichever Activity
        // calls; commit writes synchronously and its boolean result is ignored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void putPreference(Activity activity,String key ,boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public static void putPreference(Context activity,String key , boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getPreference (Activity activity,String key){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // An absent key reads as false.
        Boolean value = sharedPref.getBoolean(key,false);
        return value != null ? value : false;
    }


    public static boolean getPreference (Context activity,String key){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        Boolean value = sharedPref.getBoolean(key,false);
        return value != null ? value : false;
    }



    public static int getPreferenceInt(Activity activity, String key , int defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return  sharedPref.getInt(key,defaultValue);
    }

    public static int getPreferenceInt(Context activity, String key , int defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return  sharedPref.getInt(key,defaultValue);
    }


    public static void putPreference(Activity activity, String key, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }



    public static long getPreferenceLong(Context context, String key , long defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return  sharedPref.getLong(key,defaultValue);
    }

    public static void putPreference(Context activity, String key, long value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putPreference(Context activity, String key, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public static String getPreferenceStr(Activity activity, String key , String defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return  sharedPref.getString(key,defaultValue);
    }

    public static String getPreferenceStr(Context activity, String key , String defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return  sharedPref.getString(key,defaultValue);
    }


    public static void putPreference(Activity activity, String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static void putPreference(Context activity, String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Tells an absent key apart from a stored false or zero; the getters below rely on it to
     * choose their own defaults.
     */
    public static boolean isPreference(Activity activity, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return sharedPref.contains(key);
    }


    public static boolean isPreference(Context activity, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        return sharedPref.contains(key);
    }


    /**
     * Only a true answer is cached: with false or no key stored, DataService is asked again on
     * every call until it reports consent.
     */
    public static boolean isConsentPrivacy(Activity activity){
        boolean isConsentPrivacy =  getPreference(activity, "isConsentPrivacy");
        if(!isConsentPrivacy){
            isConsentPrivacy = new DataService(activity).isConsentPrivacy();
            if(isConsentPrivacy){
                putPreference(activity,"isConsentPrivacy",true);
            }
        }

        return isConsentPrivacy;
    }

    public static  void setConsentPrivacy(Activity activity, boolean isConsentPrivacy){
        putPreference(activity,"isConsentPrivacy", isConsentPrivacy);
    }


    /**
     * Unlike consent, the DataService answer is stored whether true or false, so DataService is
     * asked only while the key is absent.
     */
    public static  boolean isPersonalizedAds(Activity activity){
        boolean isPersonalizedAds;
        if(AlarmApp.isPreference(activity,"isPersonalizedAds")){
            isPersonalizedAds = getPreference(activity, "isPersonalizedAds");
        }else{
            isPersonalizedAds = new DataService(activity).isPersonalizedAds();
            putPreference(activity,"isPersonalizedAds", isPersonalizedAds);
        }
        return isPersonalizedAds;
    }

    public static  void setPersonalizedAds(Activity activity, boolean isPersonalizedAds){
        putPreference(activity,"isPersonalizedAds", isPersonalizedAds);
    }

    public static  boolean isRegionNoRequiredConsent(Activity activity){
        return getPreference(activity,"regionNoRequiredConsent");
    }

    /**
     * Despite its name this overload is a setter; it stores the flag that the one-argument
     * overload reads.
     */
    public static  void isRegionNoRequiredConsent(Activity activity, boolean regionNoRequiredConsent){
        putPreference(activity,"regionNoRequiredConsent", regionNoRequiredConsent);
    }


    /**
     * The first call with no stored key asks DataService and saves its answer through setPurchase;
     * later calls read the stored flag only.
     */
    public  static boolean isPurchase(Context activity){
        boolean isPurchase;

            if(isPreference(activity,"isPurchase")){
                isPurchase = getPreference(activity, "isPurchase");
            }else{
                isPurchase = new DataService(activity).isPurchaseApp();
                setPurchase(activity,isPurchase);
            }

        return isPurchase;
    }

    public  static boolean isPurchase(Activity activity){
        boolean isPurchase;

        if(isPreference(activity,"isPurchase")){
            isPurchase = getPreference(activity, "isPurchase");
        }else{
            isPurchase = new DataService(activity).isPurchaseApp();
            setPurchase(activity,isPurchase);
        }

        return isPurchase;
    }

    public static void   setPurchase(Activity activity, boolean isPurchase){
        putPreference(activity,"isPurchase",isPurchase);
    }

    public static void   setPurchase(Context activity, boolean isPurchase){
        putPreference(activity,"isPurchase",isPurchase);
    }

    public static boolean isClock24H(Context activity) {
        // An unset key means 24-hour format.
        return  isPreference(activity, "isClock24H") ? getPreference(activity, "isClock24H") : true;
    }

    public static boolean isClock24H(Activity activity) {
        return  isPreference(activity, "isClock24H") ? getPreference(activity, "isClock24H") : true;
    }


    public static void setClock24H( Activity activity, boolean  isClock24H){
        putPreference(activity,"isClock24H", isClock24H);
    }

    public static boolean isClockDigital(Activity activity) {
        // An unset key means digital.
        return isPreference(activity, "isClockDigital") ? getPreference(activity, "isClockDigital") : true;
    }


    /**
     * The boolean parameter is stored under isSelectorStyleClockHide, the key
     * isSelectorStyleClockHide reads.
     */
    public static void setSelectorStyleClockHide(Activity activity, boolean isClockDigital){
        putPreference(activity,"isSelectorStyleClockHide", isClockDigital);
    }

    public static boolean isSelectorStyleClockHide(Activity activity) {
        return isPreference(activity, "isSelectorStyleClockHide") ? getPreference(activity, "isSelectorStyleClockHide") : false;
    }


    public static void setClockDigital(Activity activity, boolean isClockDigital){
        putPreference(activity,"isClockDigital", isClockDigital);
    }

    public static int getFirstDayOfWeek(Activity activity){
        // Zero both when the key is absent and as the getPreferenceInt fallback.
        return isPreference(activity, "firstDayOfWeek") ?
                getPreferenceInt(activity, "firstDayOfWeek",0) : 0 ;
    }

    public static void setFirstDayOfWeek(Activity activity,int firstDayOfWeek){
        putPreference(activity,"firstDayOfWeek", firstDayOfWeek);
    }


    public static int getTheme(Activity activity){
        // Holds the int from Themes.getTheme, turned back into a theme by AppTheme.getThemeByValue
        // in getAppSetting.
        return isPreference(activity, "theme") ?
                getPreferenceInt(activity, "theme",0) : 0 ;
    }

    public static void setTheme(Activity activity,int theme){
        putPreference(activity,"theme", theme);
    }


    public static void setLightSensorDefaultValue(Context activity, long defaultValue){
        putPreference(activity,"lightSensorDefaultValue", defaultValue);
    }


    public static long getLightSensorDefaultValue(Context activity){
        // Falls back to Constants.SENSOR_LIGHT, the same value getDefaultSetting uses.
        return isPreference(activity, "lightSensorDefaultValue") ? getPreferenceLong(activity, "lightSensorDefaultValue",Constants.SENSOR_LIGHT) : Constants.SENSOR_LIGHT;
    }


    /**
     * Builds a Setting from constants without reading preferences. It picks analog, while
     * getAppSetting on an empty store reports digital because isClockDigital defaults to true.
     */
    public static Setting getDefaultSetting(Context context){
        Setting setting = new Setting();
        setting.setFirstDayOfWeek(0);
        setting.setClockStyle(ClockStyle.analog);
        setting.setVisibilitySelectorClockStyle(VisibilitySelectorClockStyle.show);
        setting.setClockFormat(ClockFormat.twentyFour);
        setting.setDefaultLightSensorValue(Constants.SENSOR_LIGHT);
        setting.setThemes(Themes.Default);
        setting.setRingotoneDataTimer(RingtoneService.getDefaultRingTone(context));
        // 30 matches the fallback used by getTimerVolume.
        setting.setTimerVolume(30);
        setting.setDefaultValuesTimer(getDefaultValuesTimer());
        return setting;
    }

    /**
     * A null setting writes nothing. Each enum is reduced to one boolean: any clock format other
     * than twelve, null included, stores 24-hour; any style other than digital stores analog; any
     * visibility other than hide stores shown. No light sensor value is written here.
     */
    public static  void setAppSetting(Activity activity, Setting setting){
        if(setting != null){
            setFirstDayOfWeek(activity, setting.getFirstDayOfWeek());
            if(ClockFormat.twelve.equals(setting.getClockFormat())){
                setClock24H(activity, false);
            }else{
                setClock24H(activity, true);
            }
            if(ClockStyle.digital.equals(setting.getClockStyle())){
                setClockDigital(activity, true);
            }else{
                setClockDigital(activity, false);
            }
            if(VisibilitySelectorClockStyle.hide.equals(setting.getVisibilitySelectorClockStyle())){
                setSelectorStyleClockHide(activity, true);
            }else{
                setSelectorStyleClockHide(activity, false);
            }
            // getThemes, getRingotoneDataTimer and getDefaultValuesTimer must be non-null, because
            // each result is dereferenced or serialized with toJson.
            setTheme(activity, setting.getThemes().getTheme());
            setTimerTone(activity, setting.getRingotoneDataTimer());
            setTimerVolume(activity, setting.getTimerVolume());
            setDefaultTimerValues(activity, setting.getDefaultValuesTimer());
        }
    }

    /**
     * Rebuilds a Setting from the separate keys, each getter supplying its own default for a
     * missing key. It starts from 24-hour, analog and shown and switches a value only when the
     * stored flag says otherwise.
     */
    public static Setting getAppSetting(Activity activity){
        Setting setting = new Setting();
        ClockFormat twentyFour = ClockFormat.twentyFour;
        ClockStyle analog = ClockStyle.analog;
        VisibilitySelectorClockStyle show = VisibilitySelectorClockStyle.show;
        ClockFormat setting_twentyFour = twentyFour;
        if(!isClock24H(activity)){
            setting_twentyFour = ClockFormat.twelve;
        }
        ClockStyle setting_analog = analog;
        if(isClockDigital(activity)){
            setting_analog = ClockStyle.digital;
        }
        VisibilitySelectorClockStyle setting_visibilitySelectorClockStyle =  show;
        if(isSelectorStyleClockHide(activity)){
            setting_visibilitySelectorClockStyle =  VisibilitySelectorClockStyle.hide;
        }
        setting.setClockFormat(setting_twentyFour);
        setting.setClockStyle(setting_analog);
        setting.setVisibilitySelectorClockStyle(setting_visibilitySelectorClockStyle);
        setting.setFirstDayOfWeek(getFirstDayOfWeek(activity));
        setting.setDefaultLightSensorValue(getLightSensorDefaultValue(activity.getApplicationContext()));
        setting.setThemes(AppTheme.getThemeByValue(getTheme(activity)));
        setting.setRingotoneDataTimer(getTimerTone(activity.getApplicationContext()));
        setting.setTimerVolume(getTimerVolume(activity));
        setting.setDefaultValuesTimer(getDefaultTimerValues(activity));
        return setting;
    }


    public static String getTimeZoneId(Context activity){
        // Empty string when no time zone has been stored.
        return isPreference(activity, "timeZoneId") ? getPreferenceStr(activity, "timeZoneId", "") : "";
    }

    /**
     * Writes the same key that getTimeZoneId reads.
     */
    public static void putTimeZoneId(Context activity, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("timeZoneId", value);
        editor.commit();
    }

    /**
     * Builds a new active sound alarm with fixed defaults: muted light-sensor action, no
     * volume-button action, volume 40, and the snooze interval and duration from Constants. The
     * clock face follows the stored clock style; getAppSetting always returns a new Setting, so
     * with nothing stored the isClockDigital default makes the alarm digital.
     */
    public static Alarm getDefaultAlarm(Activity activity){
        Alarm alarm = new Alarm();
        Setting setting = getAppSetting(activity);
        alarm.setActionSensorLight(actionButton.muted);
        alarm.setActive(true);
        alarm.setCalibrateSensorLight(getLightSensorDefaultValue(activity.getApplicationContext()));
        alarm.setAlarmType(alarmType.sound);
        alarm.setSound(new Sound());
        alarm.getSound().setVolume(40);
        // The name comes from the localized alarmText string resource.
        alarm.setName(activity.getApplicationContext().getResources().getString(R.string.alarmText));
        alarm.setIntervalSnooze(Constants.INTERVAL_SNOOZE_DEFAULT);
        alarm.setActionVolumeButton(actionButton.none);
        alarm.setDuration(Constants.DURATION_ALARM);
        alarm.setAlarmClockDigital(false);
        if(setting != null){
            if(ClockStyle.digital.equals(setting.getClockStyle())){
                alarm.setAlarmClockDigital(true);
            }else{
                alarm.setAlarmClockDigital(false);
            }
        }
        return alarm;
    }


    public static String getStopwatch(Context activity){
        // Stopwatch state is kept as a string; empty means nothing is stored.
        return isPreference(activity, "stopwatch") ? getPreferenceStr(activity, "stopwatch", "") : "";
    }


    public static String getStopwatch(Activity activity){
        return isPreference(activity, "stopwatch") ? getPreferenceStr(activity, "stopwatch", "") : "";
    }

    public static void setStopwatch(Activity  activity, String watch){
        putPreference(activity, "stopwatch", watch);
    }

    public static void setStopwatch(Context  activity, String watch){
        putPreference(activity, "stopwatch", watch);
    }

    /**
     * Removes the key itself, so getStopwatch returns an empty string afterwards.
     */
    public static void removeStopwatch(Activity  activity){
        removePreference(activity, "stopwatch");
    }




    /**
     * Built fresh on every call, so callers may change the returned list without touching later
     * defaults. It holds three presets from the triples (0,2,0), (0,10,0) and (0,30,0), in that
     * order.
     */
    private static DefaultValuesTimer getDefaultValuesTimer(){
        DefaultValuesTimer defaultValuesTimer = new DefaultValuesTimer();
        List<DefaultValueTimer> defaultValueTimerList = new ArrayList<>();
        DefaultValueTimer defaultValueTimer1 = new DefaultValueTimer(0,2,0);
        DefaultValueTimer defaultValueTimer2 = new DefaultValueTimer(0,10,0);
        DefaultValueTimer defaultValueTimer3 = new DefaultValueTimer(0,30,0);
        defaultValueTimerList.add(defaultValueTimer1);
        defaultValueTimerList.add(defaultValueTimer2);
        defaultValueTimerList.add(defaultValueTimer3);
        defaultValuesTimer.setListDefaultValuesTimer(defaultValueTimerList);
        return defaultValuesTimer;
    }




    /**
     * Starts from the built-in presets and replaces them with the parsed stored JSON when a
     * non-empty string is found; if parsing throws, the built-in presets are returned.
     */
    public static DefaultValuesTimer getDefaultTimerValues(Activity activity){

        DefaultValuesTimer defaultValuesTimer = getDefaultValuesTimer();
        String dataTimersStr = "";
        if(isPreference(activity, "defaultTimerValues")){
            dataTimersStr = getPreferenceStr(activity, "defaultTimerValues", "");
        }
        if(dataTimersStr != ""){
            try{
                defaultValuesTimer =  (new DefaultValuesTimer()).fromJson(dataTimersStr);
            }catch (Exception e){

            }
        }
        return defaultValuesTimer;
    }

    /**
     * defaultValuesTimer must be non-null since toJson is called on it.
     */
    public static void setDefaultTimerValues(Activity  activity, DefaultValuesTimer defaultValuesTimer){
        String dataTimersStr = defaultValuesTimer.toJson();
        putPreference(activity, "defaultTimerValues", dataTimersStr );
    }

    /**
     * Overwrites any stored presets with the three built-in ones.
     */
    public static void SetDefaultDataTimerValues(Activity activity){
        setDefaultTimerValues(activity, getDefaultValuesTimer());
    }


    /**
     * Delegates with the application context, so both overloads use the same store.
     */
    public static TimersData getTimersData(Activity  activity){
        return getTimersData(activity.getApplicationContext());
    }


    public static TimersData getTimersData(Context  activity){
        // Starts from a new TimersData, which is returned when nothing is stored or when parsing
        // the stored JSON throws.
        TimersData dataTimers = new TimersData();
        String dataTimersStr = "";
        if(isPreference(activity, "TimersData")){
            dataTimersStr = getPreferenceStr(activity, "TimersData", "");
        }
        if(dataTimersStr != ""){
            try{
                dataTimers =  (new TimersData()).fromJson(dataTimersStr);
            }catch (Exception e){

            }
        }
        return dataTimers;
    }

    public static void setTimersData(Activity activity, TimersData timersData){
        setTimersData(activity.getApplicationContext(), timersData);
    }

    public static void removeTimersData(Activity  activity){
        removeTimersData(activity.getApplicationContext());
    }

    /**
     * timersData must be non-null since toJson is called on it.
     */
    public static void setTimersData(Context activity, TimersData timersData){
        String dataTimersStr = timersData.toJson();
        putPreference(activity, "TimersData", dataTimersStr );
    }

    /**
     * Overwrites the key with an empty string instead of removing it, so isPreference still
     * reports TimersData as present.
     */
    public static void removeTimersData(Context  activity){
        putPreference(activity, "TimersData", "" );
    }

    public static void setTimerTone(Activity activity, RingotoneData ringotoneData){
        putPreference(activity, "timerTone", ringotoneData.toJson());
    }

    /**
     * Starts from RingtoneService's default ringtone for this context; a stored JSON string
     * replaces it, and a parse exception keeps the default.
     */
    public static RingotoneData getTimerTone(Context context){
        RingotoneData ringotoneData = RingtoneService.getDefaultRingTone(context);
        String ringtoneStr = "";
        if(isPreference(context, "timerTone")){
            ringtoneStr = getPreferenceStr(context, "timerTone", "");
        }
        if(ringtoneStr != ""){
            try{
                ringotoneData =  (new RingotoneData()).fromJson(ringtoneStr);
            }catch (Exception e){
                e.getMessage();
            }
        }
        return ringotoneData;
    }


    public static void setTimerVolume(Context activity, int timerVolume){
        putPreference(activity, "timerVolume", timerVolume);
    }

    public static int getTimerVolume(Context context){
        // 30 when the key is absent, the same value getDefaultSetting uses.
        return isPreference(context, "timerVolume") ? getPreferenceInt(context, "timerVolume", 30) : 30;
    }

    public static void setTimeDifference(Context context, long timeDifference){
        putPreference(context,"timeDifference", timeDifference);
    }


    public static long getTimeDifference(Context context){
        // -1 marks a value never computed; AlarmApplication checks for it at startup and stores a
        // real value.
        return  isPreference(context, "timeDifference") ? getPreferenceLong(context, "timeDifference",-1) : -1;
    }

}
