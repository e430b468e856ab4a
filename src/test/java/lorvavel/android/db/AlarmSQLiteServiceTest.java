/*
 * Exercises AlarmSQLiteService on the Robolectric database. Alarms go in and out as JSON. User
 * tones are replaced by title, and deleting one rewrites the alarms that used it. World cities
 * keep an order that can be swapped. Consent and purchase rows come back as saved. Each test gets
 * a new service on the application context after AppState.reset, and the tone and alarm helpers
 * build fully populated entities, so a field lost in storage breaks the JSON comparison.
 */
package lorvavel.android.db;

import lorvavel.AppState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lorvavel.entities.Alarm;
import lorvavel.entities.CameraFlashFunctionality;
import lorvavel.entities.CameraFlashMode;
import lorvavel.entities.CityTimezone;
import lorvavel.entities.CityTimezoneView;
import lorvavel.entities.Consent;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.ShakeDevice;
import lorvavel.entities.Sound;
import lorvavel.entities.actionButton;
import lorvavel.entities.alarmType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The manifest's application class does not compile yet; the database needs none of it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmSQLiteServiceTest {
    private Context context;
    private AlarmSQLiteService service;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
        service = new AlarmSQLiteService(context);
    }

    /**
     * Builds a user-added ringtone; the uri string is parsed here so tests can later compare Uri
     * values rather than text.
     */
    private static RingotoneData tone(String title, String uri) {
        RingotoneData tone = new RingotoneData();
        tone.setTitle(title);
        tone.setUri(Uri.parse(uri));
        tone.setAddedFromUser(true);
        return tone;
    }

    /**
     * Sets every option group to a value other than the default: days 2 and 6, one listed date
     * 86,400,000 ms after the time, sound, snooze, volume-button action, flash and shake. A column
     * that is not saved or not read back then shows up as a JSON mismatch.
     */
    private static Alarm alarm(String name, RingotoneData tone) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setTime(new Time(1700000000000L));
        alarm.setActive(true);
        alarm.putDaysOn(Arrays.asList(2, 6));
        alarm.setRepeatWeekly(true);
        alarm.setListDates(new ArrayList<>());
        alarm.getListDates().add(new Date(1700086400000L));
        alarm.setRingotoneData(tone);
        alarm.setAlarmType(alarmType.soundAndVibrate);
        Sound sound = new Sound();
        sound.setVolume(6);
        sound.setIncreaseGraduallyVolume(true);
        alarm.setSound(sound);
        alarm.setIntervalSnooze(10);
        alarm.setActionVolumeButton(actionButton.snooze);
        alarm.setDuration(5);
        CameraFlashFunctionality flash = new CameraFlashFunctionality();
        flash.setCameraFlashMode(CameraFlashMode.flashing);
        flash.setWaitToSound(20);
        alarm.setCameraFlashFunctionality(flash);
        ShakeDevice shake = new ShakeDevice();
        shake.setActiveShake(true);
        shake.setActionButtonShake(actionButton.muted);
        alarm.setShakeDevice(shake);
        return alarm;
    }

    @Test
    public void alarmIsSavedReadUpdatedAndDeleted() {
        Alarm alarm = alarm("Work", tone("Bells", "content://media/external/audio/media/7"));
        // putAlarm returns the new row's code; copying it onto the local alarm lets its JSON equal
        // the one read back, which carries the code.
        int code = service.putAlarm(context, alarm.toJson());
        alarm.setCode(code);

        Alarm read = service.getAlarm(context, code);
        // The whole JSON must match, and the typed checks below confirm that Time, dates, Uri,
        // enums and volume are rebuilt, not just kept as text.
        assertEquals(alarm.toJson(), read.toJson());
        assertEquals(1700000000000L, read.getTime().getTime());
        assertEquals(Arrays.asList(2, 6), read.getWeek().getDaysOn());
        assertEquals(Arrays.asList(new Date(1700086400000L)), read.getListDates());
        assertEquals(Uri.parse("content://media/external/audio/media/7"), read.getRingotoneData().getUri());
        assertEquals(CameraFlashMode.flashing, read.getCameraFlashFunctionality().getCameraFlashMode());
        assertEquals(actionButton.muted, read.getShakeDevice().getActionButtonShake());
        assertEquals(6, read.getSound().getVolume());

        read.setName("Gym");
        read.setIntervalSnooze(2);
        // The code is passed apart from the JSON to pick the row; get(0) is this alarm because it
        // is the only row.
        service.updateAlarm(context, read.toJson(), code);
        Alarm updated = service.getAllAlarms(context).get(0);
        assertEquals(code, updated.getCode());
        assertEquals("Gym", updated.getName());
        assertEquals(2, updated.getIntervalSnooze());

        service.deleteAlarm(context, code);
        assertTrue(service.getAllAlarms(context).isEmpty());
        // The callers take null as "no such alarm".
        assertNull(service.getAlarm(context, code));
    }

    @Test
    public void userToneIsStoredUpdatedByTitleAndDeletingItResetsItsAlarms() {
        CustomRingTone custom = new CustomRingTone();
        custom.setTitle("Bells");
        custom.setPath("/data/tones/bells.mp3");
        custom.setUri("content://media/external/audio/media/7");
        service.insertCustomRingTone(context, custom);
        custom.setPath("/data/tones/bells2.mp3");
        // The second insert has the same title, so it replaces the stored path instead of adding a
        // row; hence one tone with the new path.
        service.insertCustomRingTone(context, custom);

        List<CustomRingTone> tones = service.getCustomRingTone(context);
        assertEquals(1, tones.size());
        assertEquals("/data/tones/bells2.mp3", tones.get(0).getPath());
        assertEquals("content://media/external/audio/media/7", service.getCustomRingTone(context, "Bells").getUri());

        // Only the first alarm uses the custom tone's uri, so the delete below must change that
        // alarm and leave the "Birds" alarm alone.
        int withTone = service.putAlarm(context, alarm("A", tone("Bells", custom.getUri())).toJson());
        int otherTone = service.putAlarm(context, alarm("B", tone("Birds", "content://x/8")).toJson());
        // The third argument is the tone put on every alarm that used the deleted one, which is
        // why the first alarm reads back "Default".
        service.deleteCustomRingTone(context, custom, tone("Default", "android.resource://com.lorvavel.clock/raw/t"));

        assertNull(service.getCustomRingTone(context, "Bells"));
        assertEquals("Default", service.getAlarm(context, withTone).getRingotoneData().getTitle());
        assertEquals("Birds", service.getAlarm(context, otherTone).getRingotoneData().getTitle());
    }

    @Test
    public void citiesKeepTheirFieldsOrderAndCanBeSwappedAndDeleted() {
        CityTimezone paris = new CityTimezone();
        paris.setCity("Paris");
        paris.setTimezone("Europe/Paris");
        paris.setArea("Europe");
        paris.setCountry("France");
        service.insertCityTimezone(context, paris);
        // The copy takes Paris's area and country, and then only city and timezone are replaced.
        CityTimezone lima = new CityTimezone(paris);
        lima.setCity("Lima");
        lima.setTimezone("America/Lima");
        service.insertCityTimezone(context, lima);

        List<CityTimezone> cities = service.getListCityTimezone();
        assertEquals("Paris", cities.get(0).getCity());
        assertEquals("Europe/Paris", cities.get(0).getTimezone());
        assertEquals("France", cities.get(0).getCountry());
        // Order follows insertion, so the second city stored gets 1.
        assertEquals(1, cities.get(1).getOrderCity());

        CityTimezoneView first = new CityTimezoneView(cities.get(0));
        CityTimezoneView second = new CityTimezoneView(cities.get(1));
        // The test swaps the order values on the views itself; changePositionCityTimezone stores
        // both, so Lima is listed first afterwards.
        first.setOrderCity(1);
        second.setOrderCity(0);
        service.changePositionCityTimezone(first, second);
        assertEquals("Lima", service.getListCityTimezone().get(0).getCity());

        // second wraps Lima, so removing its id leaves only Paris.
        service.deleteCityTimezone(second.getId());
        cities = service.getListCityTimezone();
        assertEquals(1, cities.size());
        assertEquals("Paris", cities.get(0).getCity());
        // a city added after a deletion goes after the rest
        service.insertCityTimezone(context, lima);
        cities = service.getListCityTimezone();
        // After the swap Paris holds order 1, so the new row must get at least 2; numbering by the
        // row count would give 1 and tie with Paris.
        assertTrue(cities.get(1).getOrderCity() > cities.get(0).getOrderCity());
    }

    @Test
    public void consentAndPurchaseRowsComeBackAsStored() {
        // With no consent saved yet, the service returns null instead of a default object.
        assertNull(service.getConsent(context));
        Consent consent = new Consent();
        consent.setPrivacyConsent(true);
        consent.setPersonalizedAds(true);
        consent.setEuropean(false);
        consent.setPrivacyVersion(3);
        consent.setFlag(1);
        service.saveConsent(context, consent);

        // A later save keeps the stored version and flag.
        consent.setPersonalizedAds(false);
        consent.setPrivacyVersion(9);
        service.saveConsent(context, consent);
        // The read shows the later personalizedAds value, but version 3 and flag 1 from the first
        // save rather than 9.
        Consent read = service.getConsent(context);
        assertTrue(read.isPrivacyConsent());
        assertFalse(read.isPersonalizedAds());
        assertFalse(read.isEuropean());
        assertEquals(3, read.getPrivacyVersion());
        assertEquals(1, read.getFlag());

        // Purchase behaves the same way: null until updatePurchase first writes it, and each later
        // update overwrites the stored flag.
        assertNull(service.getPurchase(context));
        service.updatePurchase(context, true);
        assertTrue(service.getPurchase(context).isPurchase());
        service.updatePurchase(context, false);
        assertFalse(service.getPurchase(context).isPurchase());
    }
}
