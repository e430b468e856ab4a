/*
 * Holds app-wide settings, notification and request ids, service endpoints and in-app purchase
 * values as static fields. Request and error codes defined here are matched against results
 * elsewhere, as SearchCityActivity does with UPDATE_APP_CODE and REQUEST_CODE_UPDATE_APP. Fields
 * without final can be reassigned while the app runs, so each one holds whatever value was last
 * written to it, which may differ from its initializer.
 */
package lorvavel.cons;

public class Constants {

    //region Settings App
    public static boolean SHOW_RATE_APP = true;
    public static boolean SHOW_SUPPORT_APP = false;
    public static long DAYS_RATE_APP_TO_SHOW = 20;
    public static long DAYS_INFO_CLOCK_TO_SHOW = 9;
    /**
     * The value is in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345600000.
     */
    public static long TIME_FOR_INFO_STOP_ALARM = 345600000; // 4 days
    public static final boolean SETTING_SENSOR_LIGHT_VISIBLE = false;
    public static final long SENSOR_LIGHT = 95;
    public static final long SENSOR_MAXLIGHT = 120;
    //endregion

    //region App Access Info
    public static int PRIVACY_POLICY_VERSION = 1;
    //endregion

    public static boolean IS_PRO = true;

    public static boolean NO_ADS = false;

    public static final int SECONDS_TO_STOP_TEST_RINGTONE = 20;

    //region Settings Alarm
    public static final int ID_IDLE_ALARM = 2001;
    public static final int HOUR_INIT_ALARM_DEFAULT = 6;
    public static final int MINUTES_INIT_ALARM_DEFAULT = 0;
    public static final int MAX_TEXT_NAME_ALARM = 25;
    //endregion

    //region Settings Snooze Alarm
    public static final int INTERVAL_SNOOZE_DEFAULT = 2;
    public static final int TIME_EXTRA_DOZE_ALARM = 90000;
    //endregion

    //region Settings Flash
    public static final int TIME_FLICKER_FLASH = 1;
    public static final int TIME_FLICKER_MAX = 30;
    public static final int TIME_INCREASE_GRADUALLY_VOLUME = 1;
    public static final int WAIT_CAMERA_FLASH_TO_SOUND = 3;
    public static final int SEEKBAR_MAX_PROGRESS = 40;
    //endregion

    //region Service
    public static final long TIME_WAIT_STOP_RINGTONE = 60000L;
    public static final int DURATION_ALARM = 2;
    //endregion

    public static final long TIME_WAIT_TO_ACTION = 1000L;

    //region ID
    public static final int ID_FLASH_ALARM = 1111111;
    public static final int ID_SNOOZE_ALARM = 99999999;
    public static final int ID_INTENT_ALARM_FOR_ICON = 9999;
    public static final int ID_NOTIFY_SOUNDING = 88;
    public static final int ID_NOTIFY_SOUNDING_Q = 187222;
    public static final int ID_NOTIFY_STOP_ALARM = 89;
    public static final int ID_NOTIFY_SNOOZE = 1200;
    public static final int ID_NOTIFY_TIMER = 1301;
    public static final int ID_NOTIFY_TIMER2 = 1302;
    //endregion

    //region API
    public static final String URL_API = "https://clockapi.example/";

    public static final String APPID = "YOUR_APP_ID";
    /**
     * Error code that onError callers compare against; SearchCityActivity opens its update sheet
     * for this value and for no other.
     */
    public static final int UPDATE_APP_CODE = 254;

    //Web
    public static final String URL_PRIVACY_POLICY = "http://clockapi.example/clock/policy/privacy_policy.html";
    public static final String URL_PRIVACY_POLICY_EN = "http://clockapi.example/clock/policy/en/privacy_policy.html";
    public static final String URL_PRIVACY_POLICY_ES = "http://clockapi.example/clock/policy/es/privacy_policy.html";

    public static final String URL_HELP_EN = "http://clockapi.example/clock/help/en";
    public static final String URL_HELP_ES = "http://clockapi.example/clock/help/es";
    //endregion

    //region Adds AdMob
    public static String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static String ADMOB_UNIT_ID = "YOUR_ADMOB_UNIT_ID";

    public static String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
    //endregion

    //region App Install
    public static final String[] LANGUAGES = {"en", "es"};
    //endregion

    //region InApp Purchase
    public static final int REQUEST_CODE_UPDATE_APP = 156845;
    public static int REQUEST_CODE_BUY_FULL01 = 1001;
    public static String PACKAGE_NAME = "com.lorvavel.clock";
    public static String RINGTONE_ADDED_FROM_USER = "RINGTONE_ADDED_FROM_USER";

    public static String INAPP_FULL01_ID = "alarm_clock_full01";

    /**
     * Purchase states are held as strings, so comparing them needs equals rather than ==.
     */
    public static String INAPP_PURCHASE_OK = "0";
    public static String INAPP_PURCHASE_CANCEL = "1";
    public static String INAPP_PURCHASE_REFUND = "2";
    //endregion

    //region URL's
    public static final String URL_PRO = "https://play.google.com/store/apps/details?id=com.lorvavel.clock";
    //endregion

    public static int NOTIFIER_WAKEUP_ID = 7;
}
