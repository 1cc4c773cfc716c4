/*
 * Receives the Pangle SDK's result for one banner load and answers the mediation request once. An
 * error goes to PangleRequestHelper, a null ad becomes a no-fill failure, and a loaded ad is
 * wrapped in PangleBannerAd for onSuccess.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError

class PangleBannerLoadListener(
    request: MediationBannerAdRequest
) : PAGBannerAdLoadListener {

    /**
     * Cleared after the first callback, so a repeated onAdLoaded returns early without answering
     * twice.
     */
    private var request: MediationBannerAdRequest? = request

    override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(request, code, message)
        request = null
    }

    override fun onAdLoaded(ad: PAGBannerAd?) {
        val request = request ?: return
        this.request = null
        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }

        PangleRequestHelper.reportAdLoaded(request, ad)
        request.onSuccess(PangleBannerAd(ad, request.unitId))
    }
}
