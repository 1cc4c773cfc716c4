/*
 * Adapts a loaded Bigo splash ad to the mediation screen-ad contract. showScreen registers this
 * object for interaction events and shows the ad on the current activity unless Bigo marks it
 * expired. Click, impression, open and error callbacks go to the inherited listener. isExpired
 * combines the base check with Bigo's flag, and destroy releases the Bigo ad after the base
 * cleanup.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

import com.cleversolutions.ads.AdError
import sg.bigo.ads.api.SplashAd
import sg.bigo.ads.api.SplashAdInteractionListener

/**
 * Wraps a loaded splash ad. Dismissal is reported when the splash is skipped or plays to its end;
 * closing reports nothing.
 */
class BigoSplashAd(private val splashAd: SplashAd, placementId: String)
    : MediationAdBase(AdSourceId.BIGO, placementId), MediationScreenAd,
    SplashAdInteractionListener {

    override fun destroy() {
        super.destroy()
        // The splash is released here, so a destroyed wrapper cannot be shown again.
        splashAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || splashAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
    }

    override fun onAdError(adError: sg.bigo.ads.api.AdError) {
        // Errors during display are converted and reported as show failures.
        listener?.onAdFailedToShow(this, adError.toCASError())
    }

    override fun onAdFinished() {
        listener?.onAdDismissed(this)
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    /**
     * Skipping reports dismissal to the listener, as finishing does.
     */
    override fun onAdSkipped() {
        listener?.onAdDismissed(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Only Bigo's own expiry flag is checked; an expired splash is reported as NOT_READY
        // without being shown.
        if (splashAd.isExpired) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // Registered just before show so that skip, finish and other callbacks from this show
            // reach this wrapper.
            splashAd.setAdInteractionListener(this)
            splashAd.show(listener.contextService.activityOrNull)
        }
    }

}
