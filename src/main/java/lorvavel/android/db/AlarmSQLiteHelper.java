/*
 * Creates one shared SQLite database with five tables: alarms stored as text definitions keyed by
 * code, purchase records, consent flags with dates, custom ringtones, and an ordered list of
 * cities with timezones. getInstance gives every caller the same helper. The framework calls
 * onCreate to run the table scripts when the database file is first made.
 */
package lorvavel.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "DBClock";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Created lazily by getInstance under the class lock, so concurrent first calls still yield
	 * one helper.
	 */
	private static AlarmSQLiteHelper sInstance;
	String sqlCreate = "CREATE TABLE Alarm (code INTEGER PRIMARY KEY, alarmDefinition TEXT)";
	String sqlCreatePurchase= "CREATE TABLE Purchase (purchase INTEGER, purchaseDate  DATETIME )";
	/**
	 * The DEFAULT values only apply when an insert leaves a column out; the shown insert in
	 * saveConsent names every column except none of the defaults matter there.
	 */
	String sqlConsent= "CREATE TABLE Consent (privacyConsent INTEGER DEFAULT 1," +
													"personalizedAds INTEGER DEFAULT 0," +
													"privacyVersion INTEGER DEFAULT 1, " +
													"flag INTEGER DEFAULT 0 , " +
													"isEuropean INTEGER DEFAULT 1, " +
													"privacyConsentDate  DATETIME, " +
													"lastModifiedDate  DATETIME  )";
	String sqlCreateCustomRingtone="CREATE TABLE CustomRingtone (path  TEXT," +
			"title TEXT, uri TEXT )";
	String sqlCityTimezone="CREATE TABLE CityTimezone (id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"name  TEXT,timezone TEXT, area TEXT, country TEXT, orderCity INTEGER )";



	public static synchronized AlarmSQLiteHelper getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (sInstance == null) {
			sInstance = new AlarmSQLiteHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private AlarmSQLiteHelper(Context contexto) {
		super(contexto, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet, so changing these scripts does not
	 * alter tables on a device that already has the file.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sqlCreate);
		db.execSQL(sqlCreatePurchase);
		db.execSQL(sqlConsent);
		db.execSQL(sqlCreateCustomRingtone);
		db.execSQL(sqlCityTimezone);
	}

	/**
	 * Has no body, so an upgrade leaves every existing table as it is.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}




}
