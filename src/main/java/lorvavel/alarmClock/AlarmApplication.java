/*
 * On every process start, resets the ads-initialized flag and computes the time difference through
 * Util only when none is stored yet (the -1 sentinel), saving it so later starts reuse it.
 */
package lorvavel.alarmClock;

import lorvavel.util.Util;

import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

public class AlarmApplication extends MultiDexApplication {

    public static boolean isMobileAdsInit = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isMobileAdsInit = false;
        long timeDifference = AlarmApp.getTimeDifference(getApplicationContext());
        if(timeDifference == -1){
            timeDifference = Util.getTimeDifference();
            AlarmApp.setTimeDifference(getApplicationContext(), timeDifference);
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
