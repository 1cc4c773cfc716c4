/*
 * Wraps a loaded Bigo banner as a banner of source BIGO. createView attaches this object as the
 * interaction listener and returns Bigo's own view. Impression, click and error events go to the
 * listener of the base class, while open and close events are ignored.
 */
package com.velvovik.adapters.bigo

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdSourceId

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.BannerAd

/**
 * Wraps a loaded banner; its view comes from the Bigo ad, and the interaction listener is attached
 * when the view is created.
 */
internal class BigoBannerAd(private val bannerAd: BannerAd, id: String)
    : MediationAdBase(AdSourceId.BIGO, id), MediationBannerAd, AdInteractionListener {

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        bannerAd.setAdInteractionListener(this)
        val view = bannerAd.adView
        // The view gets the layout params that the request builds, replacing any it had before.
        view.layoutParams = request.createAdLayout()
        return view
    }

    override fun destroy() {
        super.destroy()
        bannerAd.destroy()
    }

    override fun isExpired(): Boolean {
        // The banner counts as expired if either the base's expiry or Bigo's own expiry flag says
        // so.
        return super.isExpired() || bannerAd.isExpired
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdOpened() = Unit

    override fun onAdClosed() = Unit
}
