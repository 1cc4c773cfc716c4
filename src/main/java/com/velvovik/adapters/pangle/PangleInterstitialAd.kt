/*
 * Presents a loaded Pangle interstitial as a full-screen mediation ad. showScreen makes this
 * object the SDK's interaction listener and then shows the ad. The SDK's shown, clicked and
 * dismissed callbacks then go to the inherited listener, when one is set, as impression, click and
 * dismiss.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

class PangleInterstitialAd(
    private val interstitialAd: PAGInterstitialAd,
    unitId: String
) : MediationAdBase(AdSourceId.PANGLE, unitId),
    MediationScreenAd, PAGInterstitialAdInteractionListener {

    override fun showScreen(listener: MediationAdListener) {
        // Registered before show, so the first shown callback already reaches this object.
        interstitialAd.setAdInteractionListener(this)
        interstitialAd.show(listener.contextService.activityOrNull)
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
}
