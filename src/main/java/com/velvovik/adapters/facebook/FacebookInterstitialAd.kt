/*
 * Adapts a Facebook SDK interstitial to the mediation screen-ad contract. Loading starts in the
 * constructor, using the request's unit id and bid response. The first load result, success or
 * error, resolves the pending request and clears it. Click, display, dismiss and impression events
 * are forwarded to the listener from getListener. showScreen shows the ad unless the SDK reports
 * it invalidated, in which case it reports an expired failure instead.
 */
package com.velvovik.adapters.facebook

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class FacebookInterstitialAd(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationScreenAd, MediationAdLoader, InterstitialAdListener {

    private val interstitialAd = InterstitialAd(request.context, request.unitId)
    private var pendingRequest: MediationScreenAdRequest? = request

    init {
        // Runs before the load config is built and loaded, so the preparation is in place when
        // loading begins.
        FacebookAdHelper.prepare(interstitialAd, request)

        val loadAdConfig = interstitialAd.buildLoadAdConfig()
            .withAdListener(this)
            .withBid(request.bidResponse)
            .build()
        interstitialAd.loadAd(loadAdConfig)
    }

    override fun destroy() {
        super.destroy()
        interstitialAd.destroy()
    }

    override fun onAdClicked(ad: Ad?) {
        getListener()?.onAdClicked(this)
    }

    override fun onAdLoaded(ad: Ad?) {
        // Clearing after resolving makes a later load or error callback do nothing to the request.
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onError(ad: Ad, error: AdError) {
        pendingRequest?.onFailure(FacebookAdHelper.toAdError(error))
        pendingRequest = null
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        getListener()?.onAdDismissed(this)
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        getListener()?.onAdShowed(this)
    }

    override fun onLoggingImpression(ad: Ad?) {
        getListener()?.onAdImpression(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        if (interstitialAd.isAdInvalidated) {
            // The failure goes to the listener passed to showScreen, not to getListener, and
            // nothing is shown.
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.EXPIRED)
        } else {
            interstitialAd.show()
        }
    }
}
