// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.rewarded): a loaded rewarded ad, shown once as a
// full-screen dialog; the reward comes on close.
package com.unity3d.ironsourceads.rewarded;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;
import com.velvovik.stubs.AdDialog;

public class RewardedAd {

    private final AdInfo adInfo;
    private RewardedAdListener listener;
    private boolean ready = true;

    RewardedAd(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isReadyToShow() {
        return ready;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        ready = false;
        IronSourceError error = LevelPlay.takeShowError();
        if (error != null) {
            if (listener != null) listener.onRewardedAdFailedToShow(this, error);
            return;
        }
        AdDialog.show(activity, "Rewarded ad", () -> {
            if (listener != null) listener.onRewardedAdClicked(this);
        }, () -> {
            if (listener == null) return;
            listener.onUserEarnedReward(this);
            listener.onRewardedAdDismissed(this);
        });
        if (listener != null) listener.onRewardedAdShown(this);
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
