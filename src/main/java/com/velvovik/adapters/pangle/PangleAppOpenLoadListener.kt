/*
 * Receives the Pangle SDK's result for one app-open load and answers the mediation request once.
 * An error goes to PangleRequestHelper, a null ad becomes a no-fill failure, and a loaded ad is
 * wrapped in PangleAppOpenScreenAd for onSuccess.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError

class PangleAppOpenLoadListener(
    request: MediationScreenAdRequest
) : PAGAppOpenAdLoadListener {

    /**
     * Cleared after the first callback, so a later onAdLoaded returns early instead of answering
     * the request again.
     */
    private var request: MediationScreenAdRequest? = request

    override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(request, code, message)
        request = null
    }

    override fun onAdLoaded(ad: PAGAppOpenAd?) {
        val request = request ?: return
        this.request = null
        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }

        PangleRequestHelper.reportAdLoaded(request, ad)
        request.onSuccess(PangleAppOpenScreenAd(ad, request.unitId))
    }
}
