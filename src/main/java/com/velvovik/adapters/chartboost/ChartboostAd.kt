/*
 * Wraps one Chartboost banner, interstitial or rewarded ad for the mediation layer and serves as
 * its own callback for all three. Init picks the ad type from the request format and starts
 * caching at once. The first cache result answers the pending request with success or a mapped
 * AdError, and later results are ignored. Show, click, impression, reward, dismiss and expiry
 * events go to the listener. Destroy detaches a banner and clears the cache if a view was created.
 */
package com.velvovik.adapters.chartboost

import android.util.Log
import android.view.View

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ExpirationEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class ChartboostAd(
    request: MediationAdUnitRequest,
    mediation: Mediation
) :
    MediationAdBase(),
    MediationBannerAd,
    MediationScreenAd,
    MediationAdLoader,
    BannerCallback,
    InterstitialCallback,
    RewardedCallback {

    private val ad: Ad
    /**
     * Cleared by handleCacheResult, so the request is answered at most once.
     */
    private var pendingRequest: MediationAdUnitRequest? = request
    /**
     * Set only in createView, so clearAd drops the cache only for an ad that became a view.
     */
    private var clearCacheOnDestroy = false

    init {
        // Ad view formats get a Banner sized by adSizeId: 1 is LEADERBOARD, 2 is MEDIUM, and
        // anything else, such as 0, is STANDARD.
        ad = if (request.format.isAdView) {
            Banner(
                request.context,
                request.unitId,
                when(request.forBannerAd().adSizeId) {
                    1 -> Banner.BannerSize.LEADERBOARD
                    2 -> Banner.BannerSize.MEDIUM
                    else -> Banner.BannerSize.STANDARD
                },
                this,
                mediation
            )
        } else if (request.format == AdFormat.REWARDED) {
            Rewarded(request.unitId, this, mediation)
        } else {
            Interstitial(request.unitId, this, mediation)
        }
        // A bid response, when present, is cached as given; otherwise a plain cache call is made.
        request.bidResponse?.let {
            ad.cache(it)
        } ?: ad.cache()
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        clearCacheOnDestroy = true
        // show runs later through CASHandler.main, after this method has returned the view.
        CASHandler.main(500) {
            showAd()
        }
        // The cast succeeds only for a Banner, which init creates for ad view formats.
        return ad as View
    }

    override fun destroy() {
        super.destroy()
        CASHandler.main {
            clearAd()
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        ad.show()
    }

    private fun handleCacheResult(adId: String, e: CacheError?) {
        val request = pendingRequest ?: return
        pendingRequest = null
        if (e == null) {
            // On success the cache event's ad id becomes the creative id, and the request format
            // picks banner or screen success.
            setCreativeId(adId)
            if (request.format.isAdView) request.forBannerAd().onSuccess(this)
            else request.forScreenAd().onSuccess(this)
            return
        }

        // NO_AD_FOUND becomes NO_FILL, and both connection codes become NO_CONNECTION. An INTERNAL
        // error with no exception message is reported as an unsupported country; with a message,
        // that message is kept. Any other code carries its name and exception.
        val error = when (e.code) {
            CacheError.Code.NO_AD_FOUND -> AdError.NO_FILL
            CacheError.Code.INTERNET_UNAVAILABLE,
            CacheError.Code.NETWORK_FAILURE -> AdError.NO_CONNECTION
            CacheError.Code.SESSION_NOT_STARTED -> AdError.NOT_INITIALIZED
            CacheError.Code.BANNER_DISABLED -> AdError(10, "Disabled format")
            CacheError.Code.INTERNAL -> {
                val message = e.exception?.message
                if (message == null) {
                    AdError(2, "Current country not supported")
                } else {
                    AdError(0, message)
                }
            }
            else -> AdError(0, e.code.name + " " + e.exception)
        }
        request.onFailure(error)
    }

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        handleCacheResult(event.adID, error)
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        val listener = listener ?: return
        // A failed click is only logged and is never forwarded to the listener.
        if (error == null) listener.onAdClicked(this)
        else Log.println(Log.WARN, "CAS.AI", listener.logTag + ": " + "Ad Click failed: " + error.code.name)
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error == null) {
            // Banners stop here, so onAdShowed is sent only for interstitial and rewarded ads.
            if (ad is Banner) return
            listener?.onAdShowed(this)
        } else {
            val code = when(error.code) {
                ShowError.Code.AD_ALREADY_VISIBLE -> AdError(12)
                ShowError.Code.NO_CACHED_AD -> AdError.NOT_READY
                ShowError.Code.SESSION_NOT_STARTED -> AdError.NOT_INITIALIZED
                ShowError.Code.INTERNET_UNAVAILABLE -> AdError.NO_CONNECTION
                else -> AdError(0, error.code.name + " " + error.exception)
            }
            listener?.onAdFailedToShow(this, code)
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        // The impression's ad id overwrites the creative id set when caching.
        setCreativeId(event.adID)
        listener?.onAdImpression(this)
    }

    override fun onRewardEarned(event: RewardEvent) {
        listener?.onUserEarnedReward(this)
    }

    override fun onAdDismiss(event: DismissEvent) {
        listener?.onAdDismissed(this)
    }

    override fun onAdExpired(event: ExpirationEvent) {
        listener?.onAdExpired(this)
    }

    private fun showAd() {
        ad.show()
    }

    private fun clearAd() {
        if (ad is Banner) ad.detach()
        if (clearCacheOnDestroy) ad.clearCache()
    }
}
