/*
 * Presents a loaded Pangle app-open ad as a full-screen mediation ad. showScreen makes this object
 * the SDK's interaction listener and then shows the ad. The SDK's shown, clicked and dismissed
 * callbacks then go to the inherited listener, when one is set, as impression, click and dismiss.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

class PangleAppOpenScreenAd(
    private val appOpenAd: PAGAppOpenAd,
    unitId: String
) : MediationAdBase(AdSourceId.PANGLE, unitId),
    MediationScreenAd, PAGAppOpenAdInteractionListener {

    override fun showScreen(listener: MediationAdListener) {
        // Registered before show, so the first shown callback already reaches this object.
        appOpenAd.setAdInteractionListener(this)
        appOpenAd.show(listener.contextService.activityOrNull)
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
