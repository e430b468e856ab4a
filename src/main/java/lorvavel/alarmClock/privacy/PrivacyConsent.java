/*
 * Shows a privacy dialog whose only exit is its positive button, which records consent with
 * personalized ads switched on, the current policy version and the European flag, then saves it
 * through DataService. A text view opens the language-specific privacy policy URL. A back button
 * switches from the partners panel to the privacy panel and reveals the positive button.
 */
package lorvavel.alarmClock.privacy;

import lorvavel.alarm.DataService;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.cons.Constants;
import lorvavel.entities.Consent;
import lorvavel.util.IntentService;
import lorvavel.util.UrlType;
import lorvavel.util.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavel.clock.R;

public class PrivacyConsent {
    private Activity activity;
    private AlertDialog alertDialogConsent;
    DataService dataService;
    /**
     * Copied unchanged into the saved Consent; it does not change what the dialog shows.
     */
    boolean isEuropean;


    public PrivacyConsent(Activity activity, boolean isEuropean) {
        this.activity = activity;
        this.isEuropean=isEuropean;

        // Instantiate the data service
        dataService = new DataService(this.activity.getApplicationContext());
        // Built once here, so Show can be called at any time after construction.
        alertDialogConsent = buildConsentForm();
    }

    public void Show() {
        alertDialogConsent.show();
    }

    private AlertDialog buildConsentForm() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.privacy_polity, null, false);

        final LinearLayout contentPrivacy = (LinearLayout) view.findViewById(R.id.contentPrivacy);
        final LinearLayout contentParners = (LinearLayout) view.findViewById(R.id.contentParners);
        final Button button = (Button) view.findViewById(R.id.buttonBack);

        TextView uno = (TextView) view.findViewById(R.id.textMsm3);
        uno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentService.goToUrl(activity.getApplicationContext(), Util.getUrlLanguage(UrlType.privacyPolicy));
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentPrivacy.setVisibility(View.VISIBLE);
                contentParners.setVisibility(View.GONE);
                // getButton can return null, hence the check before showing the button.
                Button ok = alertDialogConsent.getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setVisibility(View.VISIBLE);
                }
            }
        });


        // Not cancelable, so back and outside touches leave the dialog open; the positive button
        // dismisses it.
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.privacyPolicybuttonOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every press records full consent with personalized ads on; AlarmApp's
                        // ads flag is set before the Consent is saved.
                        Consent consent = new Consent();


                        consent.setPrivacyConsent(true);
                        consent.setPersonalizedAds(true);
                        consent.setPrivacyVersion(Constants.PRIVACY_POLICY_VERSION);
                        consent.setEuropean(isEuropean);
                        consent.setFlag(0);
                            AlarmApp.setPersonalizedAds(activity,true);

                        dataService.saveConsentPrivacy(consent);


                    }
                })
                .setCancelable(false)
                .create();
    }
}
