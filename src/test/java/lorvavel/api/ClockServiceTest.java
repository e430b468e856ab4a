package lorvavel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lorvavel.cons.Constants;
import lorvavel.entities.CityTimezoneView;
import lorvavel.stub.cityserver.CityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's application class does not compile yet; the service needs none of it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClockServiceTest {

    private CityServer server;
    private List<CityTimezoneView> cities;
    private Integer errorCode;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty(ClockService.URL_PROPERTY);
    }

    private void startServer(int minVersion) throws Exception {
        server = new CityServer(0, minVersion);
        server.start();
        System.setProperty(ClockService.URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    private void search(String query) throws InterruptedException {
        cities = null;
        errorCode = null;
        new ClockService().getCitiesTimezone(RuntimeEnvironment.getApplication(), query, new ApiCallbacks() {
            @Override
            public void onSuccess(List<CityTimezoneView> listCity) {
                cities = listCity;
            }

            @Override
            public void onError(Throwable t, int code) {
                errorCode = code;
            }
        });
        for (int i = 0; i < 500 && cities == null && errorCode == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void findsTheCityWithItsZoneCountryAndLocalHour() throws Exception {
        startServer(1);
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        String before = hour.format(new Date());

        search("madrid");

        assertEquals(1, cities.size());
        CityTimezoneView madrid = cities.get(0);
        assertEquals("Madrid", madrid.getCity());
        assertEquals("Europe", madrid.getArea());
        assertEquals("Spain", madrid.getCountry());
        assertEquals("Europe/Madrid", madrid.getTimezone());
        String after = hour.format(new Date());
        assertTrue(madrid.getLocalHour(), madrid.getLocalHour().equals(before) || madrid.getLocalHour().equals(after));
    }

    @Test
    public void emptyQueryGivesAnEmptyListWithoutAServer() throws Exception {
        System.setProperty(ClockService.URL_PROPERTY, "http://127.0.0.1:1/");
        search("  ");
        assertEquals(0, cities.size());
    }

    @Test
    public void oldVersionGetsTheUpdateCode() throws Exception {
        // the manifest's versionCode is 1
        startServer(2);
        search("madrid");
        assertEquals(Integer.valueOf(Constants.UPDATE_APP_CODE), errorCode);
    }

    @Test
    public void serverDownIsAnError() throws Exception {
        startServer(1);
        server.stop();
        search("madrid");
        assertEquals(Integer.valueOf(-1), errorCode);
    }
}
