/*
 * Test helper whose one static reset puts the app's process-wide state back to what a fresh start
 * would have.
 */
package lorvavel;

import java.lang.reflect.Field;

import lorvavel.alarm.AlarmRunner;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.MainActivity;
import lorvavel.android.db.AlarmSQLiteHelper;
import lorvavel.cons.Constants;
import lorvavel.entities.ScreenState;
import lorvavel.stub.billing.BillingStore;
import lorvavel.timer.Timer;

/**
 * Statics of the app outlive a test in the same Robolectric sandbox, while each test gets a new
 * application and database file: tests call reset() first, as a new process would start.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        // The database helper is a process-wide singleton holding the previous test's context.
        Field instance = AlarmSQLiteHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // For a static field the first argument is ignored and the second, null, clears it, so the
        // next use builds a helper on the current test's context and database.
        instance.set(null, null);
        AlarmRunner.destroy();
        AlarmRunner.destroyTimer();
        AlarmApp.setTimerSounding(false);
        AlarmApp.putScreenState(ScreenState.StateScreen.none, null, 0);
        AlarmApp.setActiveTool(MainActivity.ActiveTool.clock);
        BillingStore.setOwnedForTest(null);
        // Fixed values for these constants, so no test depends on what an earlier test set.
        Constants.IS_PRO = true;
        Constants.SHOW_SUPPORT_APP = false;
        Timer.SavePageID.clear();
    }
}
