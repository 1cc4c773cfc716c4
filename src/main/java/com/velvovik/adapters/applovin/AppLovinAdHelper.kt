package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * Maps between MAX and this SDK: network ids, error codes in both directions, and waterfall
 * logging.
 */
internal object AppLovinAdHelper {

    /** Extra parameters set to "true" on a MAX load; none are named. */
    fun getTrueKeys(request: MediationAdUnitRequest): Iterable<String>? = null

    /** Extra parameters set to "false" on a MAX load; none are named. */
    fun getFalseKeys(request: MediationAdUnitRequest): Iterable<String>? = null

    fun toNetworkId(ad: MaxAd): Int = resolveSourceId(ad)

    /**
     * The source of the network that filled the MAX ad: read from its adapter class name (e.g.
     * "...AppLovinMediationAdapter" is AppLovin), else from the network name.
     */
    fun resolveSourceId(ad: MaxAd): Int {
        // Falls back to the MAX network name when toAppLovinAd or its adapter class name gives
        // null.
        val name = ad.toAppLovinAd()?.getAdapterClassName()
            ?.substringAfterLast('.')?.removeSuffix("MediationAdapter")
        return AdNetwork.getAdapterId(name ?: ad.networkName)
    }

    /** The host's error for an SDK load error; other codes keep the SDK's code as the third party's. */
    fun toMaxError(error: AdError): MaxAdapterError? = when (error.code) {
        AdError.NO_FILL.code -> MaxAdapterError.NO_FILL
        // Code 10 goes to MAX as an invalid configuration, not as an internal error.
        10 -> MaxAdapterError.INVALID_CONFIGURATION
        else -> MaxAdapterError(
            MaxAdapterError.INTERNAL_ERROR.code, MaxAdapterError.INTERNAL_ERROR.message, error.code, error.message
        )
    }

    /** The SDK's error for a MAX load error: 204 is no fill. */
    fun toAdError(error: MaxError): AdError =
        if (error.code == 204) AdError.NO_FILL else AdError(0, error.message)

    /**
     * The waterfall is printed through its toString, and only while dev logs are enabled.
     */
    fun reportWaterfall(waterfall: Any, request: MediationAdUnitRequest) {
        if (MediationAdFactory.isDevLogsEnabled())
            Log.d("CAS.AI_C", "${request.logTag}: (D) MAX waterfall $waterfall")
    }
}
