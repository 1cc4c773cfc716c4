/*
 * Loads one Google full-screen ad whose kind follows the request format: interstitial and rewarded
 * each use their own loader, and every other format loads an app-open ad. Each load goes through a
 * Loaded callback, which stores the ad, attaches the shared events callback and applies its
 * response before the request succeeds; load failures go to the shared load object. showScreen
 * then shows whatever ad was stored. The events callback forwards Google's show, dismiss and
 * show-failure events to the listener, and impressions and clicks to the load object.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * A Google interstitial, rewarded or app-open ad of one unit, loading when constructed; Google's
 * full-screen events go to the mediation listener.
 */
internal class GoogleScreenAd(private val request: MediationScreenAdRequest) :
    MediationAdBase(AdSourceId.GOOGLE_ADS, request.unitId), MediationScreenAd, MediationAdLoader {

    private val load = GoogleLoad(this, request)
    /**
     * Holds an InterstitialAd, RewardedAd or AppOpenAd once loaded, and null before that and after
     * destroy; showScreen chooses its call by this type.
     */
    private var googleAd: Any? = null

    private val events = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            listener?.onAdShowed(this@GoogleScreenAd)
        }

        override fun onAdImpression() {
            load.onAdImpression()
        }

        override fun onAdClicked() {
            load.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            listener?.onAdDismissed(this@GoogleScreenAd)
        }

        override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
            // Google's error is turned into the mediation AdError, keeping its code and message.
            listener?.onAdFailedToShow(this@GoogleScreenAd, AdError(error.code, error.message))
        }
    }

    init {
        val context = request.context
        when (request.format) {
            // Each lambda binds the events callback to the loaded ad and returns its response info
            // for Loaded to apply.
            AdFormat.INTERSTITIAL -> InterstitialAd.load(context, request.unitId, load.adRequest, Loaded<InterstitialAd> {
                it.setFullScreenContentCallback(events)
                it.responseInfo
            })
            AdFormat.REWARDED -> RewardedAd.load(context, request.unitId, load.adRequest, Loaded<RewardedAd> {
                it.setFullScreenContentCallback(events)
                it.responseInfo
            })
            else -> AppOpenAd.load(context, request.unitId, load.adRequest, Loaded<AppOpenAd> {
                it.setFullScreenContentCallback(events)
                it.responseInfo
            })
        }
    }

    /** Keeps the loaded ad, [bind]s its events and applies its response. */
    private inner class Loaded<T : Any>(private val bind: (T) -> ResponseInfo) : AdLoadCallback<T>() {
        override fun onAdLoaded(ad: T) {
            googleAd = ad
            load.applyResponse(bind(ad))
            request.onSuccess(this@GoogleScreenAd)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            load.onAdFailedToLoad(error)
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        // When requireUIContext gives no activity, the show stops here.
        val activity = listener.requireUIContext(this) ?: return
        // Any stored ad outside the three types, or none at all, fails the show as not ready. The
        // rewarded show reports the earned reward to the listener field, not to the listener
        // passed in.
        when (val ad = googleAd) {
            is InterstitialAd -> ad.show(activity)
            is RewardedAd -> ad.show(activity) { this.listener?.onUserEarnedReward(this) }
            is AppOpenAd -> ad.show(activity)
            else -> listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun destroy() {
        super.destroy()
        googleAd = null
        load.destroy()
    }
}
