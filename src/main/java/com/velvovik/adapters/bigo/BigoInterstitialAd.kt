/*
 * Wraps a loaded Bigo interstitial as a mediation screen ad and forwards Bigo's interaction
 * callbacks to the inherited listener. showScreen checks Bigo's expiry flag, registers this object
 * for interaction events, and shows the ad on the current activity, which may be null. isExpired
 * combines the base check with Bigo's flag. destroy releases the Bigo ad after the base cleanup.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

import com.cleversolutions.ads.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.InterstitialAd

class BigoInterstitialAd(private val interstitialAd: InterstitialAd, id: String)
    : MediationAdBase(AdSourceId.BIGO, id), MediationScreenAd, AdInteractionListener {

    override fun destroy() {
        super.destroy()
        // After this call the wrapped Bigo ad is released, so this wrapper cannot be shown again.
        interstitialAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || interstitialAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdError(adError: sg.bigo.ads.api.AdError) {
        // Errors raised during display are converted and reported as show failures.
        listener?.onAdFailedToShow(this, adError.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // This checks only Bigo's expiry flag, not the base-class expiry that isExpired adds.
        if (interstitialAd.isExpired) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // Registered just before show so that this show's callbacks reach this wrapper.
            interstitialAd.setAdInteractionListener(this)
            interstitialAd.show(listener.contextService.activityOrNull)
        }
    }
}
