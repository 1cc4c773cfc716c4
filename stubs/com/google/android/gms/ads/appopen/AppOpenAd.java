// Stands in for Google Mobile Ads (com.google.android.gms.ads.appopen): an app-open ad, loaded for an ad unit and shown full screen.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MediationHost;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;

/**
 * Loads come from this stub's mediation groups, not from Google's ad servers as in the SDK.
 */
public final class AppOpenAd extends FullScreenAd {

    private AppOpenAd(Object mediatedAd, ResponseInfo responseInfo) {
        super(mediatedAd, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        load(context, adUnitId, request, MediationHost.APP_OPEN, callback, AppOpenAd::new);
    }

    public void show(Activity activity) {
        if (mediatedAd != null) ((MediationAppOpenAd) mediatedAd).showAd(activity);
        else showOwnAd(activity, "Google app-open ad");
    }
}
