// Stands in for Google Mobile Ads (com.google.android.gms.ads.interstitial): an interstitial ad, loaded for an ad unit and shown full screen.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MediationHost;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;

/**
 * Loads use the stub's mediation groups, not Google's ad servers as the real SDK does.
 */
public final class InterstitialAd extends FullScreenAd {

    private InterstitialAd(Object mediatedAd, ResponseInfo responseInfo) {
        super(mediatedAd, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        load(context, adUnitId, request, MediationHost.INTERSTITIAL, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        if (mediatedAd != null) ((MediationInterstitialAd) mediatedAd).showAd(activity);
        else showOwnAd(activity, "Google interstitial ad");
    }
}
