/*
 * Saves the consent choice as its ConsentStatus enum name under one key in the private
 * "preferences" file and reads it back. It also builds AdMob requests that carry an "npa" extras
 * bundle when ads must not be personalized. isPersonalizedAds(Context) links the two, so the
 * stored choice can decide which request is built.
 */
package com.belrorio.tournamentmanager.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Keeps the user's ad consent and builds the ad requests that follow it.
 */
public class AdsHelper {

    private static final String CONSENT_STATUS = "consent_status";

    /**
     * Only PERSONALIZED counts; UNKNOWN and NON_PERSONALIZED both give false.
     */
    public static boolean isPersonalizedAds(ConsentStatus status) {
        return status == ConsentStatus.PERSONALIZED;
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    public static void setConsentStatus(Context context, boolean personalized) {
        // Only these two values can be written, so after any call UNKNOWN is no longer stored.
        ConsentStatus status = personalized ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString(CONSENT_STATUS, status.name()).apply();
    }

    /**
     * UNKNOWN until the user has made a choice.
     */
    public static ConsentStatus getConsentStatus(Context context) {
        String status = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString(CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text is not an enum name; the
        // setter above writes only names.
        return ConsentStatus.valueOf(status);
    }

    /**
     * A non-personalized request asks for non-personalized ads ("npa").
     */
    public static AdRequest getAdRequest(boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The extras apply only to the AdMob adapter; a personalized request goes out without
            // them.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
