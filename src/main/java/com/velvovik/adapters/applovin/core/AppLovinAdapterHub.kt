/*
 * Keeps one AdLoadCallbackBridge per MAX ad unit id so that an ad loaded for one request can be
 * handed to a later one, and converts MAX formats, sizes and impression data into the mediation
 * layer's types. A bridge is created or reused by getOrCreateAdapter, put back by cacheAdapter,
 * and removed by takeLoadedAd, which returns its ad through consumeAd. onAdLoadFailed takes and
 * destroys any ad held for the unit before reporting the failure. Every insertion into the map
 * goes through putIfAbsent, so threads racing on one unit id share a single bridge. sdk and
 * isDebugEnabled are mutable settings that AppLovinSettingsConfigurator also reads.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.AppLovinAdHelper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import java.util.concurrent.ConcurrentHashMap

internal object AppLovinAdapterHub {

    val defaultReward: MaxReward = MaxRewardImpl.createDefault()
    /**
     * Stays null until assigned; the settings configurator does nothing while it is null.
     */
    var sdk: AppLovinSdk? = null
    var isDebugEnabled: Boolean = false
    /**
     * Keyed by MAX ad unit id, with at most one bridge per unit.
     */
    private val adapters = ConcurrentHashMap<String, AdLoadCallbackBridge>()

    fun getOrCreateAdapter(
        params: MaxAdapterResponseParameters
    ): AdLoadCallbackBridge {
        val adUnitId = params.adUnitId
        var adapter = adapters[adUnitId]
        if (adapter == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.i("CAS.AI_C", "(D) Core adapter create new for $adUnitId")
            }

            adapter = AdLoadCallbackBridge(getNetworkName(params))
            // If another thread inserted a bridge between the lookup and this put, putIfAbsent
            // returns that bridge and the one just built is dropped, so every caller gets the same
            // instance.
            adapter = adapters.putIfAbsent(adUnitId, adapter) ?: adapter
        }
        return adapter
    }

    fun getNetworkName(params: MaxAdapterResponseParameters): String {
        // Uses the literal "empty" when the server parameters carry no network_name.
        return params.serverParameters.getString("network_name", "empty")
    }

    private fun removeAdapter(unitId: String): AdLoadCallbackBridge? {
        return adapters.remove(unitId)
    }

    /**
     * Stores the bridge so its loaded ad can serve the next MAX request for unitId, and never
     * replaces a bridge that is already stored.
     */
    fun cacheAdapter(unitId: String, adapter: AdLoadCallbackBridge, ad: MediationAd) {
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.i("CAS.AI_C", "(D) Core adapter keep loaded ad for next request in MAX for $unitId")
        }
        if (adapters.putIfAbsent(unitId, adapter) != null) {
            // Another adapter is already cached for this unit, so this ad is not kept
            try {
                // Errors from destroy are swallowed so that caching itself does not throw.
                ad.destroy()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Fills the receiver's impression data from mediationAd when one is given, and otherwise from
     * the MaxAd itself.
     */
    fun MediationAd.applyMaxAdData(
        maxAd: MaxAd,
        mediationAd: MediationAd?,
        request: MediationAdUnitRequest?
    ) {
        if (mediationAd != null) {
            sourceId = mediationAd.sourceId
            // sourceName is copied only for CUSTOM sources.
            if (sourceId == AdSourceId.CUSTOM) {
                sourceName = mediationAd.sourceName
            }
            costPerMille = mediationAd.costPerMille
            revenuePrecision = mediationAd.revenuePrecision
            unitId = mediationAd.unitId
            creativeId = mediationAd.creativeId
            extras = mediationAd.extras

            if (MediationAdFactory.isDevLogsEnabled()) {
                // The network placement is read as a numeric floor, and non-numeric placements
                // skip the check. For example, placement "2.5" with costPerMille 1.8 logs the
                // error.
                val floor = maxAd.networkPlacement.toDoubleOrNull()
                if (floor != null) {
                    if (costPerMille < floor) {
                        // The loaded price should never be below the placement floor
                        Log.e("CAS.AI_C", "(D) Invalid Mediation logic. Ad loaded price $costPerMille bellow the floor $floor")
                    }
                }
            }
        } else {
            // Maps MAX precision strings to the values 1 to 3. Any other value logs a warning and
            // becomes 0.
            revenuePrecision = when (maxAd.revenuePrecision) {
                "exact" -> 1
                "publisher_defined" -> 2
                "estimated" -> 3
                else -> {
                    Log.w("CAS.AI_C", "Undefined revenue: ${maxAd.revenuePrecision}")
                    0
                }
            }

            val adSourceId = AppLovinAdHelper.resolveSourceId(maxAd)
            // With no request, the source must match the one already on the receiver. On a
            // mismatch, the method returns before source, price, creative and unit id are updated,
            // but revenuePrecision has already been set above.
            if (request == null && adSourceId != sourceId) {
                Log.e("CAS.AI_C", "(D) Invalid Mediation logic. Ad impression source changed to ${maxAd.networkName}")
                return
            }
            sourceId = adSourceId

            // Scales MAX revenue by 1000, so 0.0025 becomes a costPerMille of 2.5. Negative
            // results are clamped to 0.
            costPerMille = maxAd.revenue * 1000.0
            if (costPerMille < 0.0) {
                costPerMille = 0.0
            }
            creativeId = maxAd.creativeId
            // APPLOVIN sources use the MAX ad unit id and get extras labelled with the request's
            // unitLabel, but only when a request is present. Other sources use the network
            // placement and get extras labelled "Lost". Extras that already exist are never
            // overwritten.
            unitId = if (sourceId == AdSourceId.APPLOVIN) {
                if (request != null && extras == null) {
                    extras = MediationAdFactory.buildExtras(sourceId, request.unitLabel, "max")
                }
                maxAd.adUnitId
            } else {
                if (extras == null) {
                    extras = MediationAdFactory.buildExtras(sourceId, "Lost", "max")
                }
                maxAd.networkPlacement
            }
        }
    }

    fun takeLoadedAd(unitId: String, maxAd: MaxAd?): MediationAd? {
        // Removing the bridge means a loaded ad can be taken only once. A second call for the same
        // unit returns null until a bridge is stored again.
        val adapter = removeAdapter(unitId)
        if (adapter == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.w("CAS.AI_C", "(D) Core adapter not found for $unitId")
            }
            return null
        }
        return adapter.consumeAd(unitId, maxAd)
    }

    /**
     * First destroys any ad held for the unit, logging errors instead of throwing. Then, only when
     * a request exists, reports the waterfall and fails the request. With a null request, only the
     * cleanup runs.
     */
    fun onAdLoadFailed(request: MediationAdUnitRequest?, maxAd: MaxAd, error: AdError) {
        try {
            val unitId = maxAd.adUnitId
            val ad = takeLoadedAd(unitId, null)
            ad?.destroy()
        } catch (err: Throwable) {
            Log.w("CAS.AI_C", "Destroy ad failed", err)
        }
        if (request != null) {
            maxAd.waterfall?.let { waterfall ->
                AppLovinAdHelper.reportWaterfall(waterfall, request)
            }
            request.onFailure(error)
        }
    }


    fun toAdFormat(adFormat: MaxAdFormat, parameters: MaxAdapterParameters): AdFormat {
        // The is_native server flag forces NATIVE before the format mapping is consulted.
        if (adFormat == MaxAdFormat.NATIVE || parameters.serverParameters.getBoolean("is_native")) {
            return AdFormat.NATIVE
        }

        // Rewarded interstitial is reported as INTERSTITIAL. Any format not listed here throws.
        return when (adFormat) {
            MaxAdFormat.BANNER,
            MaxAdFormat.LEADER -> AdFormat.BANNER

            MaxAdFormat.MREC -> AdFormat.MEDIUM_RECTANGLE

            MaxAdFormat.INTERSTITIAL,
            MaxAdFormat.REWARDED_INTERSTITIAL -> AdFormat.INTERSTITIAL

            MaxAdFormat.REWARDED -> AdFormat.REWARDED

            MaxAdFormat.APP_OPEN -> AdFormat.APP_OPEN

            else -> throw IllegalArgumentException("Unsupported ad format: $adFormat")
        }
    }

    fun applyAdSize(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters,
        maxFormat: MaxAdFormat,
        context: Context
    ) {
        // The values are used only when stored as Int, because other types are dropped by as?. A
        // positive adaptive width takes priority. With a positive max height as well, for example
        // width 320 and height 100, an inline banner of 320 by 100 is requested. Otherwise an
        // adaptive banner of that width is requested.
        val adaptiveWidth = params.localExtraParameters?.get("adaptive_banner_width") as? Int
        if (adaptiveWidth != null && adaptiveWidth > 0) {
            val maxHeight = params.localExtraParameters?.get("inline_adaptive_banner_max_height") as? Int
            if (maxHeight != null && maxHeight > 0) {
                request.setAdSize(com.cleversolutions.ads.AdSize.getInlineBanner(adaptiveWidth, maxHeight))
                return
            }
            request.setAdSize(com.cleversolutions.ads.AdSize.getAdaptiveBanner(context, adaptiveWidth))
            return
        }

        // Without an adaptive width, the size follows the MAX format, and unlisted formats default
        // to BANNER.
        request.setAdSize(when (maxFormat) {
            MaxAdFormat.BANNER -> com.cleversolutions.ads.AdSize.BANNER

            MaxAdFormat.LEADER -> com.cleversolutions.ads.AdSize.LEADERBOARD

            MaxAdFormat.MREC -> com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE

            else -> com.cleversolutions.ads.AdSize.BANNER
        })
    }

    /**
     * Each option is applied only when its key is present with the expected type. Absent keys
     * leave the request's defaults untouched.
     */
    fun applyNativeOptions(request: MediationMutableAdUnitRequest, params: MaxAdapterParameters) {
        (params.localExtraParameters?.get("admob_ad_choices_placement") as? Int)?.let { position ->
            request.adChoicesPlacement = position
        }

        (params.localExtraParameters?.get("cas_mute") as? Boolean)?.let { isMuted ->
            request.setVideoMuted(isMuted)
        }
    }
}
