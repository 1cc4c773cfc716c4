// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.interstitial): a loaded interstitial, shown once as
// a full-screen dialog.
package com.unity3d.ironsourceads.interstitial;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;
import com.velvovik.stubs.AdDialog;

public class InterstitialAd {

    private final AdInfo adInfo;
    private InterstitialAdListener listener;
    private boolean ready = true;

    InterstitialAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isReadyToShow() {
        return ready;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        ready = false;
        IronSourceError error = LevelPlay.takeShowError();
        if (error != null) {
            if (listener != null) listener.onInterstitialAdFailedToShow(this, error);
            return;
        }
        AdDialog.show(activity, "Interstitial ad", () -> {
            if (listener != null) listener.onInterstitialAdClicked(this);
        }, () -> {
            if (listener != null) listener.onInterstitialAdDismissed(this);
        });
        if (listener != null) listener.onInterstitialAdShown(this);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
