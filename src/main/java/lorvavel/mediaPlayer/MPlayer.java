/*
 * A MediaPlayer that gets a random id on each data source, releases itself when stopped, and can
 * ramp the alarm volume up in steps. createMPlayer returns a prepared player, or null when loading
 * the sound fails. increaseGraduallyVolume posts a Runnable on a Handler that raises the volume
 * once per delay until it reaches the maximum. release clears that Handler, and the isRelease flag
 * turns any later stop, release or volume step into a no-op.
 */
package lorvavel.mediaPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

public class MPlayer extends MediaPlayer {
    /**
     * Starts at 1 to match the stream volume that increaseGraduallyVolume sets first, and each
     * step raises it by one.
     */
    private Integer currentVolume = 1; //Current player volume
    private int idPlayer;
    private Handler handler = new Handler();
    private int delayHandler = 1;
    private boolean isRelease = false;

    public MPlayer() {
        super();
        this.isRelease = false;
    }

    public int getIdPlayer() {
        return idPlayer;
    }

    public void setIdPlayer(int idPlayer) {
        this.idPlayer = idPlayer;
    }

    /**
     * Gives a value from 0 to 9999998 that is not checked for uniqueness.
     */
    public int generateIdPlayer() {
        int generateId = ((int) Math.floor(Math.random() * 9999999));
        this.setIdPlayer(generateId);
        return idPlayer;
    }

    /**
     * prepare runs synchronously, so the sound is loaded before the player is returned; on
     * IOException the player is released and null is returned.
     */
    public static MPlayer createMPlayer(Context context, Uri sound) {
        MPlayer player = new MPlayer();
        player.generateIdPlayer();
        try {
            player.setDataSource(context, sound);
            player.prepare();
        } catch (IOException e) {
            player.release();
            return null;
        }
        return player;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        // A new id is drawn for every data source, which replaces the id that createMPlayer drew
        // just before.
        generateIdPlayer();
        super.setDataSource(context, uri, null);
    }

    @Override
    public void stop() throws IllegalStateException {
        // A stop here also releases the player, so it cannot be restarted.
        if(!isRelease()) {
            super.stop();
            release();
        }
    }

    @Override
    public void release() {
        // Pending volume steps are removed before the native release, so no queued Runnable
        // touches the player after it is freed.
        if(!isRelease()) {
            isRelease = true;
            try {
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
            } catch (Exception ex) {
            }
            super.release();
        }
    }

    // Increases the volume step by step, spreading the given duration over the steps up to the maximum volume.
    public void increaseGraduallyVolume(int duration, int maxVolume, AudioManager audioManager) {
        //Start the AudioManager (STREAM_ALARM) volume at its lowest step
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // Media player: max volume
        setVolume(1.0f, 1.0f);

        // Spreads the duration over the steps: 9000 ms and a maximum of 7 give 1285 ms per step. A
        // duration smaller than maxVolume divides to 0 and falls back to 9000 ms, and a maxVolume
        // of 0 throws ArithmeticException.
        delayHandler = duration / maxVolume;
        if(delayHandler == 0)
            delayHandler = 9000;

        Runnable increaseVolume = new Runnable() {
            @Override
            public void run() {
                // The release flag is checked first because isPlaying on a released player throws
                // IllegalStateException.
                if(isRelease == false) {
                    if (isPlaying()) {
                        //Increase by AudioManager (STREAM_ALARM)
                        currentVolume++;
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);

                        //Increase by media player
                        setVolume(currentVolume, currentVolume);

                        // Rescheduling stops once the maximum is reached or playback has ended.
                        if (currentVolume < maxVolume && isPlaying()) {
                            handler.postDelayed(this, delayHandler);
                        }
                    }
                }
            }
        };

        handler.postDelayed(increaseVolume, delayHandler);
    }

    public boolean isRelease() {
        return isRelease;
    }
}
