/*
 * Reads and writes the helper's tables for alarms, custom ringtones, purchase state, consent and
 * city timezones. Most methods take the shared database from the helper, run their SQL and close
 * it before returning. Alarms are stored as text that Alarm.fromJson and toJson convert, with the
 * row code set on the object after parsing. Every public method is synchronized on the service
 * instance. Overloads that take an SQLiteDatabase use the caller's open handle and never close it.
 * This lets deleteCustomRingTone read and rewrite alarms before its single close.
 */
package lorvavel.android.db;

import lorvavel.entities.Alarm;
import lorvavel.entities.CityTimezone;
import lorvavel.entities.CityTimezoneView;
import lorvavel.entities.Consent;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.Purchase;
import lorvavel.entities.RingotoneData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlarmSQLiteService {

	/**
	 * Comes from AlarmSQLiteHelper.getInstance, so every service instance works on the same
	 * database.
	 */
	private AlarmSQLiteHelper usdbh;

    public AlarmSQLiteService(Context context){
        usdbh = AlarmSQLiteHelper.getInstance(context);
    }

    /**
     * Hands out the writable handle without closing it, so closing is the caller's job.
     */
    public synchronized SQLiteDatabase getDb(){
        return usdbh.getWritableDatabase();
    }

   
   
    /**
     * Leaves code out so SQLite assigns it, because an INTEGER PRIMARY KEY column takes the new
     * rowid. Returns that code, or -1 when insert reports failure or the database is null.
     */
    public synchronized int putAlarm(Context context, String alarmDefinition){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
		long i=-1;
		
		
		if(db != null){
			ContentValues valores = new ContentValues();
			valores.put("alarmDefinition", alarmDefinition);
			 i = db.insert("Alarm", null, valores);

			db.close();
			
        }
		// Narrows the long rowid to int.
		return (int)i ;

    }
    
    public synchronized void updateAlarm(Context context, String alarmDefinition, int id){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			
			// The id is put directly into the SQL text while the definition is bound.
			// String.valueOf turns a null definition into the text "null".
			String sSQL = "update Alarm set alarmDefinition=? where code="+id;
		    db.execSQL(sSQL, new Object[]{String.valueOf(alarmDefinition)});
		    db.close();
		    
		    
		    
		    
			
        }
    }
    /**
     * Same update on the caller's handle, left open so a batch of updates can share one
     * connection.
     */
    public synchronized void updateAlarm(Context context, String alarmDefinition, int id, SQLiteDatabase db){
    	
		if(db != null){
			
			String sSQL = "update Alarm set alarmDefinition=? where code="+id;
		    db.execSQL(sSQL, new Object[]{String.valueOf(alarmDefinition)});

			
        }
    }
    
    public synchronized void deleteAlarm(Context context, int id){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			// If no row has this code, nothing changes and no error is raised.
			db.execSQL("delete from Alarm where code = "+id);
			db.close();

			
        }
    }
    
    public synchronized void deleteAllAlarm(Context context){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			db.execSQL("delete from Alarm");
			db.close();

			
        }
    }
    
    /**
     * Returns null only when no row matches. If fromJson throws, the exception is logged and the
     * blank Alarm from new Alarm() is returned without its code set.
     */
    public synchronized Alarm getAlarm(Context context, int idAlarm){
    	SQLiteDatabase db = usdbh.getReadableDatabase();
        
        Alarm alarma=null;
        
        Cursor cursor = db.rawQuery("SELECT code,alarmDefinition FROM Alarm where code="+idAlarm, null);
		if(cursor.moveToFirst()) {
			int code =  cursor.getInt(0);
			String alarmDefinition = cursor.getString(1);
			
			
			try{
				 alarma = new Alarm();
				alarma = alarma.fromJson(alarmDefinition);
				alarma.setCode(code);
				
			}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
			

		}
		
		
		cursor.close();
		db.close();

        return alarma;
    }
    
    
    /**
     * An empty table gives an empty list. A row whose definition fails to parse is logged and
     * skipped, because add runs only after fromJson and setCode succeed.
     */
    public synchronized List<Alarm> getAllAlarms(Context context){
        List<Alarm> alarms = new ArrayList<Alarm>();
        SQLiteDatabase db = usdbh.getReadableDatabase();
        
        
        
        
        Cursor cursor = db.rawQuery("SELECT code,alarmDefinition FROM Alarm ", null); 
        
		if(cursor.moveToFirst()) {
			 do{
				 
					int code =  cursor.getInt(0);
					String alarmDefinition = cursor.getString(1);
					
					try{
						Alarm alarma = new Alarm();
						alarma = alarma.fromJson(alarmDefinition);
						alarma.setCode(code);
						alarms.add(alarma);
					}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
					
					
				
					
				}while(cursor.moveToNext());
        }
		cursor.close();
		
		db.close();

        return alarms;
    }
    /**
     * Same read as the other getAllAlarms, but on the caller's handle, and it does not close that
     * handle.
     */
    public synchronized List<Alarm> getAllAlarms(Context context, SQLiteDatabase db){
        List<Alarm> alarms = new ArrayList<Alarm>();
        
        
        
        
        Cursor cursor = db.rawQuery("SELECT code,alarmDefinition FROM Alarm ", null); 
        
		if(cursor.moveToFirst()) {
			 do{
				 
					int code =  cursor.getInt(0);
					String alarmDefinition = cursor.getString(1);
					
					try{
						Alarm alarma = new Alarm();
						alarma = alarma.fromJson(alarmDefinition);
						alarma.setCode(code);
						alarms.add(alarma);
					}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
					
					
				
					
				}while(cursor.moveToNext());
        }
		cursor.close();
		

        return alarms;
    }
    
    /**
     * The outer try covers the query, and the inner try covers each row, so one bad row is logged
     * and skipped. The finally block closes the database even when the query fails, and the list
     * then holds whatever was read.
     */
    public synchronized List<CustomRingTone> getCustomRingTone(Context context){
        List<CustomRingTone> ringtones = new ArrayList<CustomRingTone>();
        SQLiteDatabase db = usdbh.getReadableDatabase();
        String path ="";
        String title ="";
        String uri ="";
        try{
        
        Cursor cursor = db.rawQuery("SELECT path, title, uri FROM CustomRingtone", null); 
        
		if(cursor.moveToFirst()) {
			 do{
				 
				 	try{
						path=cursor.getString(0);
						title=cursor.getString(1);
						uri =cursor.getString(2);
						
						CustomRingTone rigtone = new CustomRingTone();
						rigtone.setPath(path);
						rigtone.setUri(uri);
						rigtone.setTitle(title);
						
						ringtones.add(rigtone);
						
						
						
					}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
				
					
				}while(cursor.moveToNext());
        }
		cursor.close();
        }catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
		finally{
			db.close();
		}
		
        return ringtones;
    }
    
    /**
     * Uses only the first row with this title. The title on the result is the argument itself, and
     * null is returned when no row matches or reading fails.
     */
    public synchronized CustomRingTone getCustomRingTone(Context context,String titleConsulta){
        SQLiteDatabase db = usdbh.getReadableDatabase();
        String path ="";
        String uri ="";
        CustomRingTone customRingtone=null;
    try{
        
        Cursor cursor = db.rawQuery("SELECT path, title, uri FROM CustomRingtone where  title=?", new String[]{String.valueOf(titleConsulta)}); 
           
		
		if(cursor.moveToFirst()) {
			 
				 
				 	try{
						path=cursor.getString(0);
						cursor.getString(1);
						uri =cursor.getString(2);
						
				
						customRingtone = new CustomRingTone();
						customRingtone.setPath(path);
						customRingtone.setUri(uri);
						customRingtone.setTitle(titleConsulta);
						
						
						
						
						
					}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
				
					
			
        }
		cursor.close();
    }catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
	finally{
		db.close();
	}
		
        return customRingtone;
    }
    
    /**
     * Acts as an upsert keyed on title. If any row has the title, every such row gets the new
     * path, title and uri; otherwise one row is inserted. Null getters are stored as the text
     * "null" through String.valueOf.
     */
    public synchronized void insertCustomRingTone(Context context, CustomRingTone customRingtone){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			
			Cursor c=null;
			String sQuery = "SELECT path, title, uri FROM CustomRingtone where  title=?";
			c = db.rawQuery(sQuery, new String[]{String.valueOf(customRingtone.getTitle())});
			
			// Only whether rows exist matters here; the cursor is closed before the write runs on
			// the same handle.
			boolean exist=c.getCount()>0;
			c.close();
			
			String sSQL="";
			Object[] args;
			if(exist){
				sSQL="update CustomRingtone  set" +
				" path=?" +
				" ,title=?" +
				", uri=?" +
				" where  title=?";
				args = new Object[]{String.valueOf(customRingtone.getPath()),
						String.valueOf(customRingtone.getTitle()),
						String.valueOf(customRingtone.getUri()),
						String.valueOf(customRingtone.getTitle())};
			}
			else{
				sSQL = "insert into CustomRingtone (path, title, uri)" +
                " values(?" +
                ", ?" +
                ",?)";
				args = new Object[]{String.valueOf(customRingtone.getPath()),
						String.valueOf(customRingtone.getTitle()),
						String.valueOf(customRingtone.getUri())};
				
                
			}
			
			
		    db.execSQL(sSQL, args);
		    db.close();
		    
		    
		    
		    
			
        }
    }
    /**
     * Deletes every ringtone row with this title. It then reassigns affected alarms on the same
     * open handle, through the overloads that keep it open, and closes once at the end. Each
     * statement commits on its own. If the alarm pass throws, the error is logged and the delete
     * still stands.
     */
    public synchronized void deleteCustomRingTone(Context context, CustomRingTone customRingTone, RingotoneData rignotonedataDefault){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			db.execSQL("delete from CustomRingtone where  title=?", new Object[]{String.valueOf(customRingTone.getTitle())});
			
			
	try{
		// Alarms that used the deleted ringtone fall back to the default one
		List<Alarm> alarms = getAllAlarms(context, db);
		if(alarms !=null && alarms.size()>0){
			
			
			for (int y=0; y<alarms.size();y++){
				Alarm alarm =alarms.get(y);
				if(alarm.getRingotoneData()!= null && customRingTone !=null){
					// Matching is by exact title. For example, deleting "Beep" resets an alarm
					// using "Beep" to the default but leaves one using "Bell" unchanged.
					if(customRingTone.getTitle().equals(alarm.getRingotoneData().getTitle())){
						alarm.setRingotoneData(rignotonedataDefault);
						updateAlarm(context, alarm.toJson(), alarm.getCode(), db);
					}
					
				}
			}
			
			
			
		}
	}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
        	db.close();
			
        }
    }
    
    
    /**
     * Reads only the first row and returns null when the table is empty. A stored 1 means
     * purchased; any other number means not purchased.
     */
    public synchronized Purchase getPurchase(Context context){
        SQLiteDatabase db = usdbh.getReadableDatabase();
        Purchase purchase=null;
        int purchaseInt;
        
        Cursor cursor = db.rawQuery("SELECT purchase,purchaseDate FROM Purchase", null); 
		
		if(cursor.moveToFirst()) {
			 
			purchaseInt =  cursor.getInt(0);
			cursor.getString(1);
			try{
				
				 
				purchase=new Purchase();

				if(purchaseInt == 1){
					purchase.setPurchase(true);
				}else {
					purchase.setPurchase(false);
				}
				
			}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
			finally{
				cursor.close();
				db.close();
			}
			

		}
		
        
        

        return purchase;
    }
    
    /**
     * Clears the table first, so after this call it holds just the new row. deletePurchase closes
     * its handle, so a fresh one is opened afterwards.
     */
    public synchronized void updatePurchase(Context context, boolean purchase){
    	
    	deletePurchase(context);
        SQLiteDatabase db = usdbh.getWritableDatabase();
		int valuePurchase = 0;
		
        
		if(db != null){
			if(purchase){
    			valuePurchase= 1;
    		}else{
    			valuePurchase= 0;
    		}
			
			String sSQL = "insert into Purchase " +
                    " values("+valuePurchase+", datetime())";
		    db.execSQL(sSQL);
		    db.close();
		    
			
        }
    }
    
    public synchronized void deletePurchase(Context context){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
		
		if(db != null){
			db.execSQL("delete from Purchase");
				
			db.close();
        }
    }
    
    /**
     * Ordered by orderCity, so the list follows the saved display order; this method leaves the
     * database open.
     */
    public synchronized List<CityTimezone> getListCityTimezone(){
        List<CityTimezone> listCityTimezone = new ArrayList<CityTimezone>();
        SQLiteDatabase db = usdbh.getReadableDatabase();
    	
        
        
        
        Cursor cursor = db.rawQuery("SELECT id,name,timezone,area,country,orderCity FROM CityTimezone order by orderCity", null); 
        
        CityTimezone cityTimezone = null;
		if(cursor.moveToFirst()) {
			 do{
				 
					int id =  cursor.getInt(0);
					String name = cursor.getString(1);
					String timezone = cursor.getString(2);
					String area = cursor.getString(3);
					String country = cursor.getString(4);
					int orderCity =  cursor.getInt(5);
					
					cityTimezone=new CityTimezone();
					cityTimezone.setId(id);
					cityTimezone.setCity(name);
					cityTimezone.setTimezone(timezone);
					cityTimezone.setArea(area);
					cityTimezone.setCountry(country);
					cityTimezone.setOrderCity(orderCity);
					listCityTimezone.add(cityTimezone);
					
				}while(cursor.moveToNext());
        }
		cursor.close();
		
        

        return listCityTimezone;
    }
    
    /**
     * id comes from AUTOINCREMENT, so it is never passed here. Null fields are stored as the text
     * "null".
     */
    public synchronized void insertCityTimezone(Context context, CityTimezone cityTimezone){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			
			
			// New cities are appended at the end of the current order
			String sSQL="insert into CityTimezone (name, timezone, area,country,orderCity)" +
				" values(?" +
			    ", ?" +
			    ",?,?,(select IFNULL(MAX(orderCity) + 1, 0)  from `CityTimezone`) )";		    
				
			
			
			
		    // orderCity is one past the highest order, so with cities at orders 0, 2 and 3 the new
		    // one gets 4; the first city gets 0.
		    db.execSQL(sSQL, new Object[]{String.valueOf(cityTimezone.getCity()),
		    		String.valueOf(cityTimezone.getTimezone()),
		    		String.valueOf(cityTimezone.getArea()),
		    		String.valueOf(cityTimezone.getCountry())});
		    db.close();
		    
		    
		    
		    
			
        }
    }
    
    /**
     * Other cities keep their orderCity, so deleting leaves a gap in the order values.
     */
    public synchronized void deleteCityTimezone(int cityTimezone){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
    	
		if(db != null){
			db.execSQL("delete from CityTimezone where  id="+cityTimezone+"");
			db.close();

			
        }
    }
    
    /**
     * Writes each view's own orderCity to its row by id and does not exchange the values itself.
     * To swap two cities, the views must already carry each other's order, for example 3 and 1 for
     * cities that were at 1 and 3.
     */
    public synchronized void changePositionCityTimezone(CityTimezoneView cityTimezone, CityTimezoneView cityTimezoneAux){
    	SQLiteDatabase db = usdbh.getWritableDatabase();
    	
		if(db != null){
			
			db.execSQL("update CityTimezone"+
						" set orderCity= "+cityTimezone.getOrderCity()+" " +
								"  where id = "+cityTimezone.getId());
			
			db.execSQL("update CityTimezone"+
					" set orderCity= "+cityTimezoneAux.getOrderCity()+" " +
							"  where id = "+cityTimezoneAux.getId());
			
			db.close();

			
        }
    }
    
    
    /**
     * getConsent runs first and closes its own handle before the writable one is opened. A null
     * consent writes nothing.
     */
    public synchronized void saveConsent(Context context, Consent consent){
    	Consent consentDB = getConsent(context); 
    	SQLiteDatabase db = usdbh.getWritableDatabase();
		int privacyConcent = 0;
		int personalizedAds = 0;
		int isEuropean = 0;
		
        
		if(db != null && consent!= null){
			
			if(consent.isPrivacyConsent()){
				privacyConcent= 1;
    		}else{
    			privacyConcent= 0;
    		}
			if(consent.isPersonalizedAds()){
				personalizedAds= 1;
    		}else{
    			personalizedAds= 0;
    		}
			if(consent.isEuropean()){
				isEuropean= 1;
    		}else{
    			isEuropean= 0;
    		}
			
			String sSQL="";
			
			// The update has no where clause, so it rewrites every row. It keeps the stored
			// privacyVersion and flag instead of the new ones, and leaves privacyConsentDate
			// unchanged.
			if(consentDB != null){
				sSQL = "update Consent " +
						" set privacyConsent="+privacyConcent+" " +
						",personalizedAds="+personalizedAds+"" +
						", isEuropean="+isEuropean+"" +
						", privacyVersion="+consentDB.getPrivacyVersion()+"" +
						", flag="+consentDB.getFlag()+"" +
						", lastModifiedDate=datetime() ";
			
			}else{
				// The first save records both dates as now and takes privacyVersion and flag from
				// the argument.
				sSQL = "insert into Consent (privacyConsent,personalizedAds, privacyVersion, " +
						"flag, isEuropean, privacyConsentDate,lastModifiedDate ) " +
						" values("+privacyConcent+","+personalizedAds+"," +
						""+consent.getPrivacyVersion()+", " +
						""+consent.getFlag()+"," +
						""+isEuropean+", datetime(), datetime())";
			}
				
		    db.execSQL(sSQL);
		    db.close();
		    
			
        }
    }
    
    /**
     * Reads only the first row. Each stored 1 becomes true and any other number false. Null is
     * returned when the table is empty or when opening or reading fails, since the whole body sits
     * in the outer try.
     */
    public synchronized Consent getConsent(Context context){
        Consent consent=null;
        int privacyConsentInt;
        int personalizedAdsInt;
        int privacyVersion;
        int flag;
        int european;
        
        try{
        SQLiteDatabase db = usdbh.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT privacyConsent,personalizedAds,privacyVersion,flag,isEuropean,privacyConsentDate,lastModifiedDate " +
        		" FROM Consent", null); 
		
		if(cursor.moveToFirst()) {
			 
			privacyConsentInt =  cursor.getInt(0);
			personalizedAdsInt = cursor.getInt(1);
			privacyVersion = cursor.getInt(2);
			flag = cursor.getInt(3);
			european = cursor.getInt(4);
			try{
				
				 
				consent=new Consent();
				consent.setPrivacyVersion(privacyVersion);
				consent.setFlag(flag);

				if(privacyConsentInt == 1){
					consent.setPrivacyConsent(true);
				}else {
					consent.setPrivacyConsent(false);
				}
				if(personalizedAdsInt == 1){
					consent.setPersonalizedAds(true);
				}else {
					consent.setPersonalizedAds(false);
				}
				if(european == 1){
					consent.setEuropean(true);
				}else {
					consent.setEuropean(false);
				}
				
			}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
			finally{
				cursor.close();
				try{
					db.close();
				}catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
			}
			

		} else {
			cursor.close();
			db.close();
		}
        }catch(Exception e) {Log.e("AlarmSQLiteService", Log.getStackTraceString(e));}
		
        
        

        return consent;
    }
}
