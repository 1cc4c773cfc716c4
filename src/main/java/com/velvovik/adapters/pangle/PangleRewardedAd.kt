/*
 * Presents a loaded Pangle rewarded ad as a mediation screen ad. Pangle's impression, click,
 * dismiss and reward callbacks are forwarded to the mediation listener.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

class PangleRewardedAd(private val rewardedAd: PAGRewardedAd, placementId: String) :
    MediationAdBase(AdSourceId.PANGLE, placementId), MediationScreenAd, PAGRewardedAdInteractionListener {

    override fun showScreen(listener: MediationAdListener) {
        // The interaction listener is attached just before showing, so every show-time callback
        // reaches this object.
        rewardedAd.setAdInteractionListener(this)
        // The activity may be null if the context service has none, and it is passed to Pangle as
        // is.
        rewardedAd.show(listener.contextService.activityOrNull)
    }

    override fun onAdShowed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
        listener?.onUserEarnedReward(this)
    }

    /**
     * A failed reward is not forwarded to the listener.
     */
    override fun onUserEarnedRewardFail(errorCode: Int, errorMsg: String?) {
    }

}
