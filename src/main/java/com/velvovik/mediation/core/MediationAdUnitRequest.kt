package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat

/**
 * Request of one ad unit.
 */
interface MediationAdUnitRequest : MediationAdRequest {
    val format: AdFormat
    val unitId: String
    /**
     * Null when the request carries no bid response.
     */
    val bidResponse: String?
    val floor: Double

    /**
     * Unit id read from the "<format field>_<key>" parameter; a missing required id fails the
     * request with code 10.
     */
    fun getUnitId(key: String, required: Boolean, moveToNative: Boolean): String?

    fun forBannerAd(): MediationBannerAdRequest

    fun forNativeAd(): MediationNativeAdRequest

    fun forScreenAd(): MediationScreenAdRequest

    fun loadAd(callback: MediationAdLoadCallback)

    /**
     * Like loadAd, but initializes the network first; both report to the callback.
     */
    fun initAndLoadAd(callback: MediationAdLoadCallback)
}
