/*
 * Adapts Pangle's interstitial load callbacks to one mediation request and reports exactly one
 * outcome. Errors go through PangleRequestHelper.reportError, and success delivers a
 * PangleInterstitialAd built with the request's unit ID.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError

class PangleInterstitialLoadListener(request: MediationScreenAdRequest?) :
    PAGInterstitialAdLoadListener {

    private var request: MediationScreenAdRequest? = request

    override fun onError(code: Int, message: String?) {
        PangleRequestHelper.reportError(request, code, message)
        request = null
    }

    override fun onAdLoaded(ad: PAGInterstitialAd?) {
        // Copying the request locally and clearing the field first makes any repeated callback
        // return here without effect.
        val request = request ?: return
        this.request = null

        if (ad == null) {
            // A load callback with a null ad is reported as NO_FILL.
            request.onFailure(AdError.NO_FILL)
            return
        }
        PangleRequestHelper.reportAdLoaded(request, ad)
        request.onSuccess(PangleInterstitialAd(ad, request.unitId))
    }

}
