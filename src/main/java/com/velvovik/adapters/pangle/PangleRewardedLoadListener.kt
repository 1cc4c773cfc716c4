/*
 * Receives the Pangle SDK's result for one rewarded load and answers the mediation request once.
 * An error goes to PangleRequestHelper, a null ad becomes a no-fill failure, and a loaded ad is
 * wrapped in PangleRewardedAd for onSuccess.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError

class PangleRewardedLoadListener(
    request: MediationScreenAdRequest
) : PAGRewardedAdLoadListener {

    /**
     * Cleared after the first callback, so a repeated onAdLoaded returns early without answering
     * twice.
     */
    private var request: MediationScreenAdRequest? = request

    override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(request, code, message)
        request = null
    }

    override fun onAdLoaded(ad: PAGRewardedAd?) {
        val request = request ?: return
        this.request = null
        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }

        PangleRequestHelper.reportAdLoaded(request, ad)
        request.onSuccess(PangleRewardedAd(ad, request.unitId))
    }
}
