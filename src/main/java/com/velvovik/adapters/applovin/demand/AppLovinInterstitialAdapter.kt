/*
 * Connects AppLovin interstitial loading and display to the mediation request and listener model.
 * loadAd stores the request and asks the AppLovin ad service for an ad, using the bid token if
 * there is one and the zone id if not. The first of adReceived or failedToReceiveAd completes that
 * pending request and clears it. The received ad stays in loadedAd until showScreen renders it,
 * and AppLovin's click, display and hide callbacks go to the inherited listener.
 */
package com.velvovik.adapters.applovin.demand

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError

open class AppLovinInterstitialAdapter : MediationAdBase(),
    MediationAdLoaderWork, AppLovinAdLoadListener,
    AppLovinAdDisplayListener, AppLovinAdClickListener,
    MediationScreenAd {

    /**
     * Set only by adReceived and cleared by destroy; while it is null, showScreen reports
     * NOT_READY.
     */
    var loadedAd: AppLovinAd? = null
    /**
     * Held from loadAd until the first load callback, which clears it so the request is completed
     * only once.
     */
    var pendingRequest: MediationAdUnitRequest? = null

    final override fun adClicked(ad: AppLovinAd) {
        listener?.onAdClicked(this)
    }

    final override fun adDisplayed(ad: AppLovinAd) {
        listener?.onAdImpression(this)
    }

    override fun adHidden(ad: AppLovinAd) {
        listener?.onAdDismissed(this)
    }

    override fun adReceived(ad: AppLovinAd) {
        // The ad is stored even when no request is pending, for example after destroy; in that
        // case nothing is notified.
        loadedAd = ad
        pendingRequest?.forScreenAd()?.onSuccess(this@AppLovinInterstitialAdapter)
        pendingRequest = null
    }

    final override fun failedToReceiveAd(errorCode: Int) {
        // A failure that arrives with no pending request is dropped.
        val request = pendingRequest ?: return
        pendingRequest = null
        request.onFailure(
            when (errorCode) {
                204 -> AdError.NO_FILL
                -22 -> AdError.NOT_INITIALIZED
                -1001 -> AdError.TIMEOUT
                -1009 -> AdError.NO_CONNECTION
                -7 -> AdError(10, "Invalid Zone Id")
                -800 -> AdError(0, "Invalid response or wrong OS")
                -200, -201, -202 -> AdError(0, "Device memory may be out of space")
                else ->  AdError(0, "Unspecified error code $errorCode")
            }
        )
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        // Stored before the load starts so that a callback made during the call can still find the
        // request.
        pendingRequest = request
        val adService = AppLovinSdk.getInstance(request.context).adService
        val token = request.bidResponse
        // A bid token takes priority; without one, the adapter's unitId is used as the zone id.
        if (token != null) {
            adService.loadNextAdForAdToken(token, this)
        } else {
            adService.loadNextAdForZoneId(unitId, this)
        }
    }

    override fun destroy() {
        super.destroy()
        pendingRequest = null
        loadedAd = null
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = loadedAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // A new AppLovin interstitial is created on each show, with this adapter receiving its
        // click and display events, including adHidden.
        AppLovinInterstitialAd.create().apply {
            setAdClickListener(this@AppLovinInterstitialAdapter)
            setAdDisplayListener(this@AppLovinInterstitialAdapter)
            showAndRender(ad)
        }
    }

}
