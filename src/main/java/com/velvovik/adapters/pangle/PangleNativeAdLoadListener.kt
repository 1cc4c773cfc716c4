/*
 * Adapts Pangle's native load callbacks to one mediation request and reports exactly one outcome.
 * Errors go through PangleRequestHelper.reportError, and success delivers a PangleNativeAdContent.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.AdError

class PangleNativeAdLoadListener(request: MediationNativeAdRequest?) : PAGNativeAdLoadListener {

    private var request: MediationNativeAdRequest? = request

    override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(request, code, message)
        request = null
    }

    override fun onAdLoaded(ad: PAGNativeAd?) {
        // Clearing the field before reporting means a repeated callback finds no request and
        // returns.
        val request = request ?: return
        this.request = null

        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        PangleRequestHelper.reportAdLoaded(request, ad)
        // The content's placement ID is the request's unit ID.
        request.onSuccess(PangleNativeAdContent(ad, request.unitId))
    }
}
