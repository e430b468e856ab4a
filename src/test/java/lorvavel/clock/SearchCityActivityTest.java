/*
 * Tests SearchCityActivity's city search against a local CityServer whose minimum app version each
 * test chooses. The server's URL reaches the app through the ClockService.URL_PROPERTY system
 * property, which tearDown clears along with stopping the server. Queries are typed into the
 * toolbar's SearchView. Answers arrive off the main thread, so waitFor polls while idling the main
 * looper. The cases cover a found city that is stored, shown on the clock and swiped away, an
 * emptied query, an old app version that opens the update sheet, and a server that is down.
 */
package lorvavel.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorvavel.clock.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import lorvavel.AppState;
import lorvavel.alarmClock.MainActivity;
import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.api.ClockService;
import lorvavel.entities.CityTimezone;
import lorvavel.stub.cityserver.CityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The world clock's city search, against the city server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchCityActivityTest {

    /**
     * Null when no server was started or it was already stopped, which tells tearDown whether to
     * stop it.
     */
    private CityServer server;
    private SearchCityActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so a later test does not reach this test's closed port.
        System.clearProperty(ClockService.URL_PROPERTY);
    }

    /**
     * The manifest's versionCode is 1.
     */
    private void startServer(int minVersion) throws Exception {
        // Port 0 lets the server take a free port, read back by getPort; a minVersion of 1 accepts
        // the app and 2 rejects it.
        server = new CityServer(0, minVersion);
        server.start();
        System.setProperty(ClockService.URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    private SearchView open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), SearchCityActivity.class));
    }

    private SearchView open(Intent intent) {
        // Checked so that an intent taken from MainActivity really targets the search screen
        // before it is used.
        assertEquals(SearchCityActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(SearchCityActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.gridViewCityTimezone);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The SearchView is the action view of the toolbar's search item, which exists only after
        // setup builds the menu.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * The answers come from another thread, posted to the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, about 10 seconds, idling the looper each time so
        // posted answers run, then fails with "no answer".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", condition.getAsBoolean());
    }

    @Test
    public void typedCityIsListedWithItsLocalHourAndTappedOneShowsOnTheClockUntilSwipedAway() throws Exception {
        startServer(1);
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        // The Madrid hour is read before the search, so together with the hour read afterwards a
        // minute turning during the test is accepted.
        String hourBefore = hour.format(new Date());

        // the clock section's Add opens the search
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("section", "clock")).setup();
        main.get().findViewById(R.id.textAdd).performClick();
        // The query is set without submitting, so the results that follow come from the text
        // change alone.
        open(shadowOf(main.get()).getNextStartedActivity()).setQuery("madrid", false);
        waitFor(() -> grid.getAdapter() != null);

        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Madrid, Europe, Spain", ((TextView) row.findViewById(R.id.textCity)).getText().toString());
        String shown = ((TextView) row.findViewById(R.id.textHourCity)).getText().toString();
        assertTrue(shown, shown.equals(hourBefore) || shown.equals(hour.format(new Date())));
        // With results listed, the contentSearchCity view is invisible; the empty-query test shows
        // it visible again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.contentSearchCity).getVisibility());

        // The tap stores the city's name, zone and country and finishes the search activity.
        grid.performItemClick(row, 0, 0);

        List<CityTimezone> stored = new AlarmSQLiteService(activity).getListCityTimezone();
        assertEquals(1, stored.size());
        assertEquals("Madrid", stored.get(0).getCity());
        assertEquals("Europe/Madrid", stored.get(0).getTimezone());
        assertEquals("Spain", stored.get(0).getCountry());
        assertTrue(activity.isFinishing());

        // back on the clock: the city with its hour
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cities = main.get().findViewById(R.id.contentRecyclerviewCityTime).findViewWithTag("recyclerviewCityTime");
        // Only Madrid is listed, since this test stores no other city.
        assertEquals(1, cities.getChildCount());
        View city = cities.getChildAt(0);
        assertEquals("Madrid", ((TextView) city.findViewById(R.id.textCity)).getText().toString());
        shown = ((TextView) city.findViewById(R.id.textTime)).getText().toString();
        assertTrue(shown, shown.equals(hourBefore) || shown.equals(hour.format(new Date())));

        // The swipe must remove the city from both the list's adapter and the database.
        swipeRight(cities, city);
        assertEquals(0, cities.getAdapter().getItemCount());
        assertTrue(new AlarmSQLiteService(activity).getListCityTimezone().isEmpty());
    }

    /**
     * A finger drawn across most of the row, as the list's swipe helper takes it.
     */
    private static void swipeRight(RecyclerView list, View row) {
        // All events share one down time; ten moves of 8% of the width reach 10 + 80% of it, so
        // for a 320-pixel list x goes from 10 to 266.
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    10 + step * list.getWidth() * 0.08f, y, 0));
        // on the way the row's content follows the finger, over a background that stays
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0f, row.getTranslationX(), 0f);
        assertTrue(row.findViewById(R.id.contentRow).getTranslationX() > 0);
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP,
                10 + list.getWidth() * 0.8f, y, 0));
        // A second of looper time lets the swipe finish and the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void emptyQueryListsNothing() throws Exception {
        startServer(1);
        SearchView search = open();
        search.setQuery("madrid", false);
        // Waiting for exactly one result lets the next step see the count drop from 1 to 0.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        search.setQuery("", false);
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentSearchCity).getVisibility());
    }

    @Test
    public void versionBelowTheServersMinimumOpensTheUpdateSheet() throws Exception {
        startServer(2);
        open().setQuery("madrid", false);
        // The sheet opens in place of results; the grid's null adapter shows nothing was listed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        assertTrue(sheet.isShowing());
        assertNull(grid.getAdapter());
        // "update" asks the real Play Core update manager; the store is absent here
        View update = sheet.findViewById(R.id.btnUpdateApp);
        assertNotNull(update);
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping update leaves the search screen open when the update cannot start.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverDownLeavesTheScreenUsable() throws Exception {
        startServer(1);
        // Stopped right after starting, so the URL points at a closed port; the null keeps
        // tearDown from stopping it again.
        server.stop();
        server = null;
        SearchView search = open();
        search.setQuery("madrid", false);
        // an empty query is answered after the failed one, without the server
        search.setQuery("", false);
        waitFor(() -> grid.getAdapter() != null);

        // A failed request opens no update sheet, and the grid shows the empty answer.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentSearchCity).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
