/*
 * Builds the list of tones offered to the user and plays or stops the chosen one. getRingoTones
 * merges system tones read from a RingtoneManager cursor, user-added tones from DataService and
 * four bundled app tones. It sorts them by title and puts the bundled default at index 0; the
 * index helpers resolve positions against that same ordering. playRingoTone resolves the URI,
 * falling back to the default tone, and sets the alarm stream volume. It then starts a looping
 * MPlayer kept in the mediaPlayer field and returns a Ringtone for the sound. The timed overload,
 * the listeners and stopRingoTone all act on that one shared field.
 */
package lorvavel.ringtone;

import lorvavel.alarm.DataService;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.Sound;
import lorvavel.mediaPlayer.MPlayer;
import lorvavel.util.SortbyTitle;
import lorvavel.util.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvavel.clock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RingtoneService {

    //EXTERNAL RINGTONE PLAYER
    private MPlayer mediaPlayer = null;

	public RingtoneService(){
	}

	//Obtiene ringotones
	public RingotoneData[] getRingoTones(Context context)
	{

        // Collects the system, custom and app tones before the single sort near the end.
        List<RingotoneData> ringotoneDataArray = new ArrayList<>();

		RingtoneManager manager = null;
		Cursor cursor = null;

		try {
			manager = new RingtoneManager(context);
			// TYPE_ALL makes the cursor cover ringtone, notification and alarm sounds together.
			manager.setType(RingtoneManager.TYPE_ALL);
			cursor = manager.getCursor();
			// An empty cursor adds no system tones, but custom and app tones are still appended
			// below.
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
                    do {
                        int position = cursor.getPosition();
                        RingotoneData ringToneData = new RingotoneData();
                        // The tone URI is taken by the row's cursor position, so it stays aligned
                        // with the title read from the same row.
                        ringToneData.setUri(manager.getRingtoneUri(position));
                        try
                        {
                            // Runs a separate content query for every row, so building the list
                            // costs one extra query per system tone.
                            ringToneData.setAddedFromUser( this.isToneAddedFromUser(context, manager.getRingtoneUri(position)));
                            // Index greater than 0 means the TITLE column exists and is not the
                            // first column. An empty title falls back to Ringtone.getTitle, and
                            // any failure in this block falls back to the raw cursor title.
                            if(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE) > 0 && cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)).length() > 0)
                                ringToneData.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                            else
                                ringToneData.setTitle(manager.getRingtone(position).getTitle(context));
                        }
                        catch (Exception e)
                        {
                            ringToneData.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                        }
                        ringotoneDataArray.add(ringToneData);
                    }while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			// Any failure of the system query returns only the single default entry. Custom and
			// app tones are then skipped, and so are sorting and the index-0 insert; the finally
			// block still closes the cursor.
			return getRingToneDataDefault(context);
		}
		finally
		{
            // Errors while closing the cursor are swallowed so they cannot replace the list
            // already built.
            try
            {
                if (cursor != null)
                    cursor.close();
            }
            catch (Exception ex){}
		}
		RingotoneData[] tempList;

		//CUSTOM RINGTONES
		tempList = getCustomRingTones(context);
		for (int i=0; i<tempList.length; i++)
			ringotoneDataArray.add(tempList[i]);
		tempList = null;

		//APP RINGTONES
        try
        {

            // Wrapped separately so a failing resource lookup drops only the bundled tones, not
            // the whole list.
            tempList = getAlarmOwnTones(context);
            if (tempList != null)
                for (int i=0; i<tempList.length; i++)
                    ringotoneDataArray.add(tempList[i]);
            tempList = null;
        }
        catch (Exception e)
        {

        }


        // Sorting after all three sources are merged interleaves them by title. Inserting the
        // default afterwards keeps it fixed at index 0 whatever its title sorts to.
        Collections.sort(ringotoneDataArray, new SortbyTitle());
        ringotoneDataArray.add(0, getDefaultRingToneData(context));

        tempList = new RingotoneData[ringotoneDataArray.size()];
        ringotoneDataArray.toArray(tempList);

		return tempList;
	}

	//APPS RINGTONES
	@SuppressLint("NewApi")
	private RingotoneData[] getAlarmOwnTones(Context context){

		RingotoneData[] ringotones = new RingotoneData[4];
        RingotoneData ringoTone = new RingotoneData();
        ringoTone.setUri(Uri.parse("android.resource://" + context.getPackageName() + "/raw/default_tone_a"));
        ringoTone.setTitle(context.getResources().getString(R.string.alarmTone1));
        ringoTone.setAddedFromUser(false);
        ringoTone.setAppTone(true);
        ringotones[0] = ringoTone;
		ringoTone = new RingotoneData();
		ringoTone.setUri(Uri.parse("android.resource://" + context.getPackageName() + "/raw/default_tone_b"));
		ringoTone.setTitle(context.getResources().getString(R.string.alarmTone2));
		ringoTone.setAddedFromUser(false);
        ringoTone.setAppTone(true);
        ringotones[1] = ringoTone;
		ringoTone = new RingotoneData();
		ringoTone.setUri(Uri.parse("android.resource://" + context.getPackageName() + "/raw/default_tone_c"));
		ringoTone.setTitle(context.getResources().getString(R.string.alarmTone3));
		ringoTone.setAddedFromUser(false);
        ringoTone.setAppTone(true);
        ringotones[2] = ringoTone;
		ringoTone = new RingotoneData();
		ringoTone.setUri(Uri.parse("android.resource://" + context.getPackageName()	+ "/raw/default_tone_d"));
		ringoTone.setTitle(context.getResources().getString(R.string.alarmTone4));
		ringoTone.setAddedFromUser(false);
        ringoTone.setAppTone(true);
        ringotones[3] = ringoTone;
		return ringotones;
	}

	//CUSTOM RINGTONES
	private RingotoneData[] getCustomRingTones(Context context){
		// Each stored custom tone becomes a user-added entry with its stored title and parsed URI.
		List<CustomRingTone> customRingToneList = new DataService(context).getCustomRingTone();
		// Stays null when DataService returns no list.
		RingotoneData[] ringTones = null;
		if (customRingToneList != null){
			ringTones = new RingotoneData[customRingToneList.size()];
			for(int i = 0; i < customRingToneList.size(); i++){
				try{
					// The entry is created before its setters run, so a later exception leaves a
					// partly filled object in the slot rather than null.
					ringTones[i] = new RingotoneData();
					ringTones[i].setAddedFromUser(true);
					ringTones[i].setTitle(customRingToneList.get(i).getTitle());
					ringTones[i].setUri(Uri.parse(customRingToneList.get(i).getUri()));
				} catch (Exception e){
					Log.e("RingToneService", Log.getStackTraceString(e));
				}
			}
		}
		return ringTones;
	}

    //Check if is addded from the user
    private boolean isToneAddedFromUser(Context context, Uri uriTemp){
        // Queries the tone's own URI and reads only the first row. The selection "like '%%'"
        // matches any row with a non-null DATA column.
        boolean result = false;
        String[] projection = new String[] {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.MediaColumns.MIME_TYPE
        };
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uriTemp, projection,
                    MediaStore.MediaColumns.DATA + " like ? ",
                    new String[]{"%%"}, null);
            if(cur != null){
                // The result of moveToFirst is not checked. On an empty cursor the getString calls
                // throw; that is caught and logged, and the result stays false.
                cur.moveToFirst();
                if(cur.getColumnCount() > 1){
                    try {
                        if("<unknown>".equals(cur.getString(2))){
                            String name = cur.getString(3);
                            if(name!= null && name.length() == String.valueOf(R.string.app_name).length()){
                                long valor = 0;
                                try
                                {
                                    valor = Long.parseLong(name);
                                }catch (Exception e)
                                {
                                    valor = 0;
                                }
                                // Accepts a parsed artist number within 999 of the constant in
                                // either direction. Example: constant + 5 gives differences 5 and
                                // -5, both below 1000, so it passes.
                                if(valor > 0 && ((valor - 2131820627L)<1000 && (2131820627L-valor)<1000)){
                                    name = cur.getString(4);
                                    if(name!= null && "audio/*".equals(name))
                                        result = true;
                                }
                            }
                        }
                        // Independent second test: the artist exactly equal to the decimal text of
                        // R.string.app_name marks the tone as user-added, whatever the album is.
                        if(String.valueOf(R.string.app_name).equals(cur.getString(3)))
                            result = true;
                    } catch (Exception e) {
                        Log.e("RingToneService", Log.getStackTraceString(e));

                    }
                }

            }
        } catch (Exception e) {
            Log.e("RingToneService", Log.getStackTraceString(e));
        }finally{
            try{
                if(cur != null)
                    cur.close();
            } catch (Exception e) {
                Log.e("RingToneService", Log.getStackTraceString(e));
            }
        }

        // False whenever the query, the cursor or a column read fails.
        return result;
    }

	//Obtiene ringotones
	private RingotoneData[] getRingToneDataDefault(Context context){
		// Single-entry fallback used only when the system tone query fails. It points at the same
		// default raw resource as getDefaultRingToneData.
		RingotoneData[] result = new RingotoneData[1];
		result[0] = new RingotoneData();
		result[0].setTitle(context.getResources().getString(R.string.ringToneDefaultTitle));
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/default_tone");
		result[0].setUri(uri);
        result[0].setAppTone(true);
		return result;
	}

	//Obtiene ringotone por defecto
	public RingotoneData getDefaultRingToneData(Context context)
	{
		RingotoneData resultTemp = new RingotoneData();
		RingotoneData result = new RingotoneData();
		// This entry is the one placed at index 0 of every full list and used as the playback
		// fallback URI.
		result.setTitle(context.getResources().getString(R.string.ringToneDefaultTitle));
		result.setUri(Uri.parse("android.resource://" + context.getPackageName()
						+ "/raw/default_tone"));
		result.setAddedFromUser(false);
		result.setAppTone(true);
		return result;
	}

	//Obtiene ringotone por defecto
	public static RingotoneData getDefaultRingTone(Context context)
	{
		// Static form of getDefaultRingToneData, returning an equal new entry for callers that
		// have no service instance.
		RingotoneData resultTemp = new RingotoneData();
		RingotoneData result = new RingotoneData();
		result.setTitle(context.getResources().getString(R.string.ringToneDefaultTitle));
		result.setUri(Uri.parse("android.resource://" + context.getPackageName()
						+ "/raw/default_tone"));
		result.setAddedFromUser(false);
        result.setAppTone(true);
		return result;
	}

	//Obtiene un ringoTone por indice y lo devuelve por indice
	public RingotoneData getRingoTone(Context context, int indice)
	{
		try {
			// Rebuilds the whole list on every call, so indice refers to the sorted order with the
			// default at 0. A negative indice throws inside the try, is logged, and gives null.
			RingotoneData[] ringotones = getRingoTones(context);
			if(ringotones != null)
			{
				if(ringotones.length > indice)
					return ringotones[indice];
			}
		} catch (Exception e) {
			Log.e("RingToneService", Log.getStackTraceString(e));
		}
		return null;
	}

	//Devuelve el indice del ringTone seleccionado
	public int getRingoToneIndex(Context context, Uri ringToneUri)
	{
		// Compares full URI strings case-insensitively and returns the first match. It gives -1
		// when nothing matches or ringToneUri is null.
		RingotoneData[] ringotones = getRingoTones(context);
		int i = 0;
		for(RingotoneData ringotone : ringotones)
		{
			if(ringotone.getUri() != null && ringToneUri != null && ringotone.getUri().toString().toLowerCase().equals(ringToneUri.toString().toLowerCase()))
				return  i;
			i++;
		}
		return -1;
	}

	//Devuelve el indice del ringTone seleccionado
	public int getRingoToneIndex(Context context, Uri ringToneUri, RingotoneData[] ringotones)
	{
		// Same lookup against a caller-supplied array, avoiding a fresh query. The index is only
		// meaningful for that same array.
		int i = 0;
		for(RingotoneData ringotone : ringotones)
		{
			if(ringotone.getUri() != null && ringToneUri != null && ringotone.getUri().toString().toLowerCase().equals(ringToneUri.toString().toLowerCase()))
				return  i;
			i++;
		}
		return -1;
	}

	//Reproduce un ringtone
    public Ringtone playRingoTone(Context context, Uri ringToneUri)
	{
		// Null sound means the alarm stream is set to its maximum and the volume is not raised
		// gradually.
		return this.playRingoTone(context,ringToneUri,null);
	}
	public Ringtone playRingoTone(Context context, Uri ringToneUri, Sound sound)
	{
		Uri ringToneUriTemp = ringToneUri;
		Ringtone ringTone;
		AudioManager mAudio = null;
        try
        {
            //STOP SOUND PREVIEW
            RingtoneManager r = new RingtoneManager(context);
            // Stops any tone previewed through a RingtoneManager before the new tone starts.
            r.stopPreviousRingtone();

            //PLAY TONE
            mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean playTemp = false;
            String path = "";
            try
            {
                // playTemp becomes true only when the URI resolves to a path of a file that
                // exists.
                path = Util.getRealPathFromURI(context, ringToneUriTemp);
                if(path != null && path != "")
                    playTemp = new File(path).exists();
            }
            catch (Exception ex)
            {
                playTemp = false;
            }
            try
            {
                // Bundled raw resources have no file path, so they are accepted by their URI
                // prefix instead.
                if(!playTemp && ringToneUriTemp != null && ringToneUriTemp.toString().startsWith("android.resource://com.lorvavel.clock/raw/"))
                    playTemp = true;

				// An unresolved path or missing file switches both the Ringtone and the player to
				// the default tone; an app tone plays without a path.
				if(!playTemp){
                    ringToneUriTemp = getDefaultRingToneData(context).getUri();
                    ringTone = RingtoneManager.getRingtone(context, ringToneUriTemp);
                }else {
                    // The Ringtone uses the original URI here; it equals ringToneUriTemp on this
                    // branch, so the Ringtone and the player agree.
                    ringTone = RingtoneManager.getRingtone(context,ringToneUri);
                }

            }
            catch (Exception ex)
            {
				// Any failure while resolving also switches to the default tone.
				ringToneUriTemp = getDefaultRingToneData(context).getUri();
                ringTone = RingtoneManager.getRingtone(context, ringToneUriTemp);
            }

			//MAKE CALLS WITH AUDIO FLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Routes the Ringtone through alarm usage so it follows the alarm stream volume
                // rather than the ringer.
                ringTone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                ringTone.setStreamType(AudioManager.STREAM_ALARM);
            }
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				try{
					mAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				} catch (Exception e) {
					Log.e("RingToneService", Log.getStackTraceString(e));
				}
			}

            // A positive sound volume is written directly as the alarm stream index. Volume 0 or a
            // null sound sets the stream to its maximum.
            if(sound!= null && sound.getVolume()>0)
            {
                mAudio.setStreamVolume(AudioManager.STREAM_ALARM, sound.getVolume(), 0);
            }
            else
            {
                mAudio.setStreamVolume(AudioManager.STREAM_ALARM, mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            }

            // If the old player is playing it is only stopped; otherwise it is released unless
            // already released. Either way the field is dropped before the new player is created.
            try
            {
                //STOP TONE PREVIEW
                if (this.mediaPlayer != null)
                    if (!this.mediaPlayer.isRelease() && this.mediaPlayer.isPlaying())
                        this.mediaPlayer.stop();
                    else if (!this.mediaPlayer.isRelease())
						this.mediaPlayer.release();
                this.mediaPlayer = null;

                //PLAY PREVIEW
                this.mediaPlayer = new MPlayer();
                // Reads the field when the callback runs, so it acts on whichever player is
                // current at that moment.
                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        if (mediaPlayer != null && !mediaPlayer.isRelease())
                            mediaPlayer.release();
                    }
                });

                // Playback begins only here, after prepareAsync finishes, so the method returns
                // before any sound starts.
                this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // Releases both the callback's player and the field's player, then clears the
                // field. Returning false lets MediaPlayer go on to call the completion listener.
                this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        //TONE PREVIEW
                        if(mp != null)
                        {
                            try {
                                if(!mp.isPlaying())
                                {
                                    mp.release();
                                }
                                else
                                {
                                    mp.stop();
                                    mp.release();
                                }
                            }
                            catch(Exception ex)
                            {
                                mp.release();
                            }
                        }

                        //MEDIAPLAYER
                        if(mediaPlayer != null)
                        {
                            try {
                                if(!mediaPlayer.isRelease()) {
                                    if (!mediaPlayer.isPlaying()) {
                                        mediaPlayer.release();
                                    } else {
                                        mediaPlayer.stop();
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                mediaPlayer.release();
                            }
                        }
                        mediaPlayer = null;
                        return false;
                    }
                });


				//MAKE CALLS WITH AUDIO FLOW
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Uses the same alarm routing as the Ringtone, so the player follows the alarm
                    // stream volume set above.
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                }

                // Uses ringToneUriTemp, which may already have been switched to the default tone.
                this.mediaPlayer.setDataSource(context, ringToneUriTemp);

                if(sound!= null && sound.getVolume()>0)
                {
                    // Maps the stream index onto the player gain on a log curve. Example: max 7,
                    // volume 3 gives 1 - ln(4)/ln(7) = 1 - 1.386/1.946, about 0.29; volume 6 and
                    // above give the full gain of 1.
                    double log1=(Math.log(Math.max(1, mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM)-sound.getVolume())));
                    double log2=(Math.log(mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM)));
                    float volume = (float) (1 - (log1/log2));
                    this.mediaPlayer.setVolume(volume,volume);
                    // Hands the stream maximum and the AudioManager to MPlayer so it can step the
                    // volume up over time.
                    if(sound.isIncreaseGraduallyVolume()){
                        this.mediaPlayer.increaseGraduallyVolume(60001,mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM),mAudio);
                    }

                }
                else
                {
                    // Full gain matches the maximum stream volume set earlier for the no-volume
                    // case.
                    this.mediaPlayer.setVolume(1.0f, 1.0f);
                }

                // Looping means the tone plays until a stop call, the delayed task or the error
                // listener ends it.
                this.mediaPlayer.setLooping(true);
                this.mediaPlayer.prepareAsync();
                // On this path the returned Ringtone has not been played; the sound comes from
                // mediaPlayer, and the Ringtone is returned so callers can pass it to the stop
                // methods.
                return ringTone;
            }
            catch (Exception ex)
            {
                try
                {
                    // Fallback raises the ring stream to 70% of its maximum when it is lower.
                    // Example: max 7 gives 4.9, truncated to 4; 10 is used if the maximum cannot
                    // be read.
                    int volumen = 10;
					try {
						int maxVolume = mAudio.getStreamMaxVolume(AudioManager.STREAM_RING);
						double aux = maxVolume * 0.7;
						volumen = (int) aux;
					} catch (Exception e) {
						// keep the fallback volume
					}
					if (mAudio.getStreamVolume(AudioManager.STREAM_RING) < volumen)
						mAudio.setStreamVolume(AudioManager.STREAM_RING, volumen, 0);

					// Plays the default tone through Ringtone directly, without mediaPlayer.
					RingotoneData defaulTone = getDefaultRingToneData(context);
					if(defaulTone != null) {
            			ringTone = RingtoneManager.getRingtone(context, defaulTone.getUri());
					}
                    ringTone.play();
                    Log.e("RingToneService", Log.getStackTraceString(ex));
                    return ringTone;
                }
                catch (Exception ex2)
                {
                    Log.e("RingToneService", Log.getStackTraceString(ex2));
                }
            }
        }catch (Exception ex){
            Log.e("RingToneService", Log.getStackTraceString(ex));
        }

		// Null only when even the Ringtone fallback failed.
		return null;
	}

	//Reproduce un ringtone
    public Ringtone playRingoTone(Context context, Uri ringToneUri, int seconds, Sound sound)
	{
		// Same playback, plus a stop scheduled after the given number of seconds.
		Ringtone ringTone = playRingoTone(context,ringToneUri, sound);
        //STOP MEDIAPLAYER AFTER SECONDS
        Handler handler = new Handler();
        // No stop task is scheduled when playback fell back to the plain Ringtone or the player
        // was already released.
        if (this.mediaPlayer != null && !this.mediaPlayer.isRelease())
        {
            // The captured id makes an older timer leave alone a player started by a later play
            // call.
            final int sessionId = this.mediaPlayer.getIdPlayer();
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            try
                            {
                                //MEDIAPLAYER
                                if(mediaPlayer != null)
                                {
                                    // Stops the player only if it is still the one this timer was
                                    // scheduled for.
                                    if(!mediaPlayer.isRelease() && sessionId == mediaPlayer.getIdPlayer())
                                    {
                                        mediaPlayer.stop();
                                    }
                                }
                                //RINGTONE
                                if(ringTone != null)
                                {
                                    // Stops the returned Ringtone too; it is only playing when the
                                    // fallback path played it.
                                    if(ringTone.isPlaying())
                                    {
                                        ringTone.stop();
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.e("RingToneService", Log.getStackTraceString(ex));
                            }
                            // Removes any remaining posts of this task from the handler once it
                            // has run.
                            handler.removeCallbacks(this);
                        }
                    }, seconds * 1000);
        }
		return ringTone;
	}

	public void stopRingoTone(Context context, Ringtone mRingTone)
	{
		try
		{
			// Stops, releases and clears the shared player. Any exception is logged and skips the
			// remaining steps, including stopping the Ringtone.
			if(this.mediaPlayer != null){
			    this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
			if(mRingTone!=null && mRingTone.isPlaying())
			{
				mRingTone.stop();
			}
		}catch (Exception e){
			Log.e("RingToneService", Log.getStackTraceString(e));
		}
	}
}
