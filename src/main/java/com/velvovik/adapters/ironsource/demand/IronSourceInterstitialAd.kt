/*
 * Wraps an IronSource bidding interstitial for the mediation layer. The constructor starts the
 * load, and the loader callbacks keep the ad and settle the pending request once, with success or
 * a mapped error. showScreen checks readiness, gets an activity from the listener and shows the
 * ad. The ad callbacks then forward impression, click, dismissal and show failure, and destroy
 * releases the ad.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceAdMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest

class IronSourceInterstitialAd(
    request: MediationScreenAdRequest,
    bidResponse: String
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, InterstitialAdLoaderListener,
    InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null
    /**
     * Nulled after the first load result, so a second success or failure callback leaves the
     * request untouched.
     */
    private var loadRequest: MediationScreenAdRequest? = request

    init {
        InterstitialAdLoader.loadAd(
            InterstitialAdRequest.Builder(
                request.unitId,
                bidResponse
            ).build(),
            this
        )
    }

    override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
        this.interstitialAd = interstitialAd
        setCreativeId(interstitialAd.adInfo.adId)
        loadRequest?.onSuccess(this)
        loadRequest = null
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        loadRequest?.onFailure(IronSourceAdMapper.fromIronSourceError(error))
        loadRequest = null
    }

    override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
        getListener()?.onAdImpression(this)
    }

    override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
        getListener()?.onAdFailedToShow(this, IronSourceAdMapper.fromIronSourceError(error))
    }

    override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
        getListener()?.onAdClicked(this)
    }

    override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
        getListener()?.onAdDismissed(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = interstitialAd
        // A missing ad, or one that is no longer ready, is reported as NOT_READY without calling
        // show.
        if (ad == null || !ad.isReadyToShow()) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // With no UI context, the method returns without showing the ad and without a callback
            // of its own.
            val activity = listener.requireUIContext(this) ?: return
            // The ad listener is attached only here, so shown, clicked, dismissed and
            // failed-to-show events arrive only after a show attempt.
            ad.setListener(this)
            ad.show(activity)
            // Reported right after show() is called, separately from the impression that
            // onInterstitialAdShown forwards later.
            listener.onAdShowed(this)
        }
    }

    override fun destroy() {
        super.destroy()
        // The reference is cleared before the listener is detached and the ad destroyed, so
        // repeated destroy calls do nothing.
        interstitialAd?.let {
            interstitialAd = null
            it.setListener(null)
            it.destroy()
        }
    }
}
