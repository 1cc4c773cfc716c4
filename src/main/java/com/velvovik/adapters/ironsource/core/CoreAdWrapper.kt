/*
 * Acts as the mediation listener for one LevelPlay load at a given floor and relays results to
 * LevelPlay's adapter listener. The loader stores the CAS ad through applyAd. The load outcome is
 * then reported as plain success, banner view success or failure, and the CAS ad's later show
 * callbacks are each mapped to the matching LevelPlay event.
 */
package com.velvovik.adapters.ironsource.core

import android.app.Activity
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/**
 * One LevelPlay load of the bridge at [floor]: takes the CAS ad that CoreAdLoader applies, tells
 * LevelPlay's [listener] the load result, and passes the ad's show events on to it.
 */
internal class CoreAdWrapper(
    private val format: AdFormat,
    val floor: Double,
    private val listener: AdapterAdListener
) : MediationAdListener {

    /**
     * Only applyAd sets this; RewardedAdWrapper reads it at show time, and a show before it is set
     * finds null and does nothing.
     */
    var appliedAd: MediationAd? = null
        private set

    override val contextService: ContextService
        get() = MediationAdFactory.getContextService()

    /**
     * For example, a floor of 1.5 gives the format's label followed by " > Bridge 1.5".
     */
    override fun getLogTag(): String = "${format.label} > Bridge $floor"

    fun applyAd(ad: MediationAd) {
        appliedAd = ad
    }

    fun fail(error: AdError) {
        // Every failure is reported with the no-fill error type, carrying the CAS error's code and
        // message.
        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, error.code, error.message)
    }

    fun onAdLoaded(ad: MediationAd) {
        listener.onAdLoadSuccess()
    }

    fun onBannerLoaded(request: MediationBannerAdRequest, ad: MediationAd) {
        // The cast throws unless the ad is a MediationBannerAd; its view is created with this
        // wrapper as listener, so its later events come back here.
        listener.onAdViewLoadSuccess((ad as MediationBannerAd).createView(request, this))
    }

    override fun onAdShowed(ad: MediationAd) = listener.onAdOpened()

    override fun onAdImpression(ad: MediationAd) = listener.onAdShowSuccess()

    override fun onAdClicked(ad: MediationAd) = listener.onAdClicked()

    override fun onAdDismissed(ad: MediationAd) = listener.onAdClosed()

    override fun onUserEarnedReward(ad: MediationAd) = listener.onAdRewarded()

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) = listener.onAdShowFailed(error.code, error.message)

    // LevelPlay has no expiry event; the ad fails when it is shown.
    override fun onAdExpired(ad: MediationAd) {}

    override fun requireUIContext(ad: MediationAd): Activity? {
        // With no current activity, the show fails through onAdFailedToShow, which reaches
        // LevelPlay's onAdShowFailed, and null is returned.
        return contextService.activityOrNull ?: run {
            onAdFailedToShow(ad, AdError(13))
            null
        }
    }
}
