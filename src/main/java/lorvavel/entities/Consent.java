/*
 * Plain holder for the user's privacy choices, read from and written to a single row: whether
 * consent was given, whether personalized ads are allowed, the privacy version, the european flag
 * and flag. A new instance has every boolean false and both numbers 0.
 */
package lorvavel.entities;

/**
 * The row of the Consent table; its two dates are kept by the SQL alone.
 */
public class Consent {
    private boolean privacyConsent;
    private boolean personalizedAds;
    private int privacyVersion;
    private boolean european;
    private int flag;

    public boolean isPrivacyConsent() {
        return privacyConsent;
    }

    public void setPrivacyConsent(boolean privacyConsent) {
        this.privacyConsent = privacyConsent;
    }

    public boolean isPersonalizedAds() {
        return personalizedAds;
    }

    public void setPersonalizedAds(boolean personalizedAds) {
        this.personalizedAds = personalizedAds;
    }

    public int getPrivacyVersion() {
        return privacyVersion;
    }

    public void setPrivacyVersion(int privacyVersion) {
        this.privacyVersion = privacyVersion;
    }

    public boolean isEuropean() {
        return european;
    }

    public void setEuropean(boolean european) {
        this.european = european;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
