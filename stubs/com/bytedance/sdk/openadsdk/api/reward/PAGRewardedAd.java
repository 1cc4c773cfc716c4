// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.reward): a rewarded ad, shown full screen.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.PAGBaseAd;
import com.bytedance.sdk.openadsdk.api.PAGLoadListener;
import com.bytedance.sdk.openadsdk.api.PAGRequest;

public class PAGRewardedAd extends PAGBaseAd {

    public static void loadAd(String placementId, PAGRequest request, PAGLoadListener<? super PAGRewardedAd> listener) {
        load(placementId, request, listener, PAGRewardedAd::new);
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        showFullScreen(activity, "Rewarded ad");
    }

    // Closing the rewarded ad earns the reward.
    @Override
    protected void onClosed() {
        // Fixed reward here; Pangle gives the placement's configured one.
        if (listener != null) ((PAGRewardedAdInteractionListener) listener).onUserEarnedReward(new PAGRewardItem(1, "reward"));
        super.onClosed();
    }
}
