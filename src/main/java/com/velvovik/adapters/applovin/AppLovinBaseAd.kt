package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub.applyMaxAdData
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/**
 * A MAX ad of the unit [maxUnitId]: keeps the pending request, takes the network, price and unit
 * of the loaded MAX ad (or of the ad this SDK placed in MAX through the bridge) and passes the
 * show events to the listener.
 */
internal abstract class AppLovinBaseAd(id: String) : MediationAdBase(),
    MediationAdLoaderWork, MaxAdListener, MaxAdRevenueListener {

    /**
     * The MAX ad unit id this ad loads and shows.
     */
    val maxUnitId: String = id

    abstract val activity: Activity?

    private var request: MediationAdUnitRequest? = null

    fun setRequest(request: MediationAdUnitRequest) {
        this.request = request
    }

    /**
     * Returns the pending request and clears it, so one request is reported at most once; a second
     * call gives null.
     */
    fun removeRequest(): MediationAdUnitRequest? = request.also { request = null }

    override fun onAdLoaded(ad: MaxAd) {
        // The request stays for the subclass, which removes it when it reports the success.
        applyMaxAdData(ad, AppLovinAdapterHub.takeLoadedAd(ad.adUnitId, ad), request)
    }

    override fun onAdLoadFailed(ad: MaxAd, error: MaxError) {
        // The request is taken before the failure is reported, so a later callback cannot report
        // on it again.
        AppLovinAdapterHub.onAdLoadFailed(removeRequest(), ad, AppLovinAdHelper.toAdError(error))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdHidden(ad: MaxAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Show failures always carry code 0 with MAX's message; MAX's code is dropped.
        listener?.onAdFailedToShow(this, AdError(0, error.message))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue updates the ad's data with no request and no loaded ad taken from the hub.
        applyMaxAdData(ad, null, null)
    }
}
