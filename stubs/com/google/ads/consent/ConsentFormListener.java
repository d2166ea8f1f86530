/*
 * Stand-in for the Google consent SDK, which no registry here serves: only the members this app
 * calls. It keeps the consent status on the device (UNKNOWN until the form sets one); this
 * machine cannot tell the location, so it is treated as in the EEA or unknown. Callbacks run on
 * the main thread.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
