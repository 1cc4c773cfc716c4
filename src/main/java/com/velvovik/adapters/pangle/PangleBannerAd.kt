/*
 * Presents a loaded Pangle banner as a mediation banner. createView makes this object the SDK's
 * interaction listener and returns the SDK's banner view with the request's adaptive layout
 * params. Shows and clicks reach the inherited listener as impressions and clicks, while
 * dismissals are dropped.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdSourceId

class PangleBannerAd(
    private val bannerAd: PAGBannerAd,
    unitId: String
) : MediationAdBase(AdSourceId.PANGLE, unitId),
    MediationBannerAd, PAGBannerAdInteractionListener {

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        bannerAd.setAdInteractionListener(this)
        val view = bannerAd.bannerView
        view.layoutParams = request.createAdaptiveAdLayout()
        return view
    }

    override fun destroy() {
        // Base cleanup runs first, then the Pangle banner object is destroyed as well.
        super.destroy()
        bannerAd.destroy()
    }

    override fun onAdShowed() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDismissed() {
    }
}
