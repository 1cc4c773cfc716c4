// Stands in for Google Mobile Ads (com.google.android.gms.ads): the common part of its interstitial, rewarded and app-open ads (stand-in internal): Google's own ad shows as a full-screen dialog with a Close button above the ad content; a mediated ad's events reach the FullScreenContentCallback.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;

import java.util.function.BiFunction;
import com.velvovik.stubs.AdDialog;

public abstract class FullScreenAd implements MediationInterstitialAdCallback, MediationRewardedAdCallback,
        MediationAppOpenAdCallback {

    /** The mediated ad, or null for Google's own ad. */
    protected final Object mediatedAd;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    /** Set by a rewarded ad's show. */
    protected OnUserEarnedRewardListener rewardListener;

    protected FullScreenAd(Object mediatedAd, ResponseInfo responseInfo) {
        this.mediatedAd = mediatedAd;
        this.responseInfo = responseInfo;
    }

    protected static <T extends FullScreenAd> void load(Context context, String adUnitId, AdRequest request, int format,
                                                        AdLoadCallback<T> loadCallback,
                                                        BiFunction<Object, ResponseInfo, T> create) {
        MediationHost.load(context, adUnitId, request, format, null, new MediationHost.Fill() {
            @Override
            public Object fill(Object mediatedAd, ResponseInfo info) {
                T ad = create.apply(mediatedAd, info);
                loadCallback.onAdLoaded(ad);
                return ad;
            }

            @Override
            public void fail(LoadAdError error) {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Google's own ad: a dialog with a Close button above the ad content; closing a rewarded ad rewards. */
    protected void showOwnAd(Activity activity, String text) {
        AdDialog.show(activity, text, this::reportAdClicked, () -> {
            onUserEarnedReward();
            onAdClosed();
        });
        onAdOpened();
        reportAdImpression();
    }

    @Override
    public void reportAdImpression() {
        if (callback != null) callback.onAdImpression();
    }

    @Override
    public void reportAdClicked() {
        if (callback != null) callback.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        if (callback != null) callback.onAdShowedFullScreenContent();
    }

    @Override
    public void onAdClosed() {
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }

    @Override
    public void onAdFailedToShow(AdError error) {
        if (callback != null) callback.onAdFailedToShowFullScreenContent(error);
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onUserEarnedReward() {
        if (rewardListener != null) rewardListener.onUserEarnedReward();
    }
}
