/*
 * Thin pass-through to the database: each method forwards to AlarmSQLiteService with the stored
 * application context, and the boolean readers turn a missing row into false.
 */
package lorvavel.alarm;

import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.entities.Consent;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.Purchase;
import lorvavel.entities.RingotoneData;

import android.content.Context;

import java.util.List;

/**
 * AlarmSQLiteService bound to a context: user tones, privacy consent and the purchase.
 */
public class DataService {

    private final Context context;
    private final AlarmSQLiteService db;

    public DataService(Context context) {
        this.context = context.getApplicationContext();
        // Each DataService opens its own AlarmSQLiteService on the application context, so
        // instances share nothing but the database itself.
        this.db = new AlarmSQLiteService(this.context);
    }

    public List<CustomRingTone> getCustomRingTone() {
        return db.getCustomRingTone(context);
    }

    public void insertCustomRingTone(CustomRingTone customRingTone) {
        db.insertCustomRingTone(context, customRingTone);
    }

    /**
     * Deletes by title; alarms that used the tone get the replacement.
     */
    public void deleteCustomRingTone(CustomRingTone customRingTone, RingotoneData replacement) {
        db.deleteCustomRingTone(context, customRingTone, replacement);
    }

    public void saveConsentPrivacy(Consent consent) {
        db.saveConsent(context, consent);
    }

    public boolean isConsentPrivacy() {
        Consent consent = db.getConsent(context);
        // With no consent row stored, this answers false, the same as consent refused.
        return consent != null && consent.isPrivacyConsent();
    }

    public boolean isPersonalizedAds() {
        Consent consent = db.getConsent(context);
        // Like isConsentPrivacy, a missing row gives false.
        return consent != null && consent.isPersonalizedAds();
    }

    public boolean isPurchaseApp() {
        Purchase purchase = db.getPurchase(context);
        // A missing purchase row counts as not purchased.
        return purchase != null && purchase.isPurchase();
    }
}
