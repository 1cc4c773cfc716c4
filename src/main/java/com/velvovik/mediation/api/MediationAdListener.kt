package com.velvovik.mediation.api

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd

/**
 * Receives the show events of an ad.
 */
interface MediationAdListener : DebugUnit {
    /**
     * Context service used while the ad is being shown.
     */
    val contextService: ContextService

    fun onAdShowed(ad: MediationAd)

    fun onAdImpression(ad: MediationAd)

    fun onAdClicked(ad: MediationAd)

    fun onAdDismissed(ad: MediationAd)

    fun onUserEarnedReward(ad: MediationAd)

    fun onAdExpired(ad: MediationAd)

    /**
     * The error carries the code and message. Code 13 is used when no activity is available.
     */
    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    /**
     * The current activity, or null after the show was failed with code 13.
     */
    fun requireUIContext(ad: MediationAd): Activity?
}
