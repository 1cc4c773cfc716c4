/*
 * Passes the events of an SDK interstitial ad to MAX's interstitial adapter listener, one listener
 * call per event, and gives BaseAdBridge the format INTERSTITIAL.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

internal class InterstitialAdapterBridge(
    private val listener: MaxInterstitialAdapterListener
) : BaseAdBridge(AdFormat.INTERSTITIAL) {

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The base handling runs first; then MAX is told of the load, with the creative bundle of
        // the ad.
        super.onAdLoadSuccess(request, ad)
        listener.onInterstitialAdLoaded(creativeBundle(ad))
    }

    override fun onAdImpression(ad: MediationAd) {
        listener.onInterstitialAdDisplayed()
    }

    override fun onAdClicked(ad: MediationAd) {
        listener.onInterstitialAdClicked()
    }

    override fun onAdDismissed(ad: MediationAd) {
        listener.onInterstitialAdHidden()
    }

    override fun reportLoadFailure(error: MaxAdapterError) {
        listener.onInterstitialAdLoadFailed(error)
    }

    /**
     * extraInfo reaches MAX as given, null included.
     */
    override fun reportDisplayFailure(error: MaxAdapterError, extraInfo: Bundle?) {
        listener.onInterstitialAdDisplayFailed(error, extraInfo)
    }
}
