// Stands in for Google Mobile Ads (com.google.android.gms.ads.rewarded): a rewarded ad, loaded for an ad unit and shown full screen.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MediationHost;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.MediationRewardedAd;

/**
 * Loads use the stub's mediation groups, not Google's servers; its reward listener gets no reward
 * item, unlike the SDK's.
 */
public final class RewardedAd extends FullScreenAd {

    private RewardedAd(Object mediatedAd, ResponseInfo responseInfo) {
        super(mediatedAd, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AdLoadCallback<RewardedAd> callback) {
        load(context, adUnitId, request, MediationHost.REWARDED, callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        if (mediatedAd != null) ((MediationRewardedAd) mediatedAd).showAd(activity);
        else showOwnAd(activity, "Google rewarded ad");
    }
}
