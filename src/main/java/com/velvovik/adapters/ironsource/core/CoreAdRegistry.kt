/*
 * Keeps a process-wide map from ad unit id to CoreAdLoader and links the two sides of a core load.
 * registerAdapter creates a loader when a unit labelled Core is requested, postLoad routes
 * LevelPlay's custom-adapter load calls to that loader through CASHandler, and applyAdInfo or
 * removeAdapter take the loader out once LevelPlay reports a result, either handing back the core
 * ad or reporting a loss.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log
import com.velvovik.adapters.ironsource.IronSourceAdMapper.applySourceId
import com.velvovik.adapters.ironsource.IronSourceAdMapper.copyRevenueFrom
import com.velvovik.adapters.ironsource.IronSourceAdMapper.toPrecisionCode
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.unity3d.mediation.LevelPlayAdInfo
import java.util.concurrent.ConcurrentHashMap

internal object CoreAdRegistry {

    /**
     * Holds at most one loader per unit id; registering the same id again replaces the old loader
     * without a loss report.
     */
    private val adapters = ConcurrentHashMap<String, CoreAdLoader>()

    fun registerAdapter(request: MediationAdUnitRequest) {
        // Register an adapter only for Core units
        val label: String = request.unitLabel
        // Units whose label does not start with Core get no loader, so their core loads fail in
        // loadAdapter.
        if (label.startsWith("Core")) {
            if (MediationAdFactory.isDevLogsEnabled) Log.d("CAS.AI_C", "(D) Created adapter ${request.unitId}")
            adapters[request.unitId] = CoreAdLoader(
                request.format,
                if (request.format.isAdView) request.forBannerAd().adSize else null
            )
        }
    }

    fun postLoad(data: AdData, bridge: RewardedAdWrapper, listener: AdapterAdListener) {
        CASHandler.post { loadAdapter(data, bridge, listener) }
    }

    private fun loadAdapter(data: AdData, bridge: RewardedAdWrapper, listener: AdapterAdListener) {
        // A missing adUnitId key gives the string "null", which finds no loader and fails the
        // load.
        val adapter = adapters[getAdUnitId(data)]
        if (adapter != null) {
            adapter.load(data, bridge, listener)
        } else {
            if (MediationAdFactory.isDevLogsEnabled) {
                val floor = getInstanceName(data)
                Log.v("CAS.AI_C", data.adUnitData["adUnit"].toString() + " load floor " + floor + " but adapter not found")
            }
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                "Invalid state"
            )
        }
    }

    fun removeAdapter(adUnitId: String) {
        // A cost of 0.0 makes reportLoss fall back to the expected cost for a bid ad.
        adapters.remove(adUnitId)?.reportLoss(0.0, AdSourceId.UNKNOWN)
    }

    fun applyAdInfo(ad: MediationAd, request: MediationAdUnitRequest, adInfo: LevelPlayAdInfo): MediationAd? {
        // Removed up front, so each loader is consumed by at most one result and a repeated call
        // finds none.
        val adapter = adapters.remove(request.unitId)
        // When the core adapter won, the LevelPlay ad takes the core ad's revenue and extras and
        // the core ad is returned for impression handling.
        if (adInfo.adNetwork.lowercase() == "cas.ai") {
            // Core adapter already loaded the ad
            val priorAd = adapter?.getLoadedAd()
            if (priorAd != null) {
                copyRevenueFrom(ad, priorAd)
                ad.extras = priorAd.extras

                if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                    val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                        ad.sourceName
                    } else {
                        AdNetwork.getDisplayName(ad.sourceId)
                    }
                    Log.println(Log.DEBUG, "CAS.AI", "${request.logTag} > $network: (D) Applied Core Ad")
                }
                if (MediationAdFactory.isDevLogsEnabled) {
                    // The instance name is read as the expected floor, and a price below it is
                    // only logged.
                    val expectedFloor = adInfo.instanceName.toDoubleOrNull()
                    if (expectedFloor != null && ad.costPerMille < expectedFloor) {
                        Log.println(
                            Log.ERROR,
                            "CAS.AI",
                            "${request.logTag}: Invalid Mediation logic. Ad loaded price ${ad.costPerMille} bellow the floor $expectedFloor"
                        )
                    }
                }
                return priorAd
            } else {
                // Without a core ad, the LevelPlay data is copied below as for any other network.
                Log.println(Log.ERROR, "CAS.AI", "${request.logTag}: Invalid state. Loaded ad without core adapter")
            }
        }

        // Copy all data from adInfo into cas.ai object
        ad.unitId = adInfo.instanceId
        applySourceId(ad, adInfo.adNetwork)
        ad.creativeId = adInfo.creativeId
        // LevelPlay revenue is per impression, so it is scaled to a per-mille cost: 0.0025 becomes
        // 2.5.
        ad.costPerMille = adInfo.revenue * 1000.0
        ad.revenuePrecision = toPrecisionCode(adInfo.precision)
        if (adapter != null) {
            // Zero or negative revenue falls back to the loader's estimate, e.g. a primary floor
            // of 3.0 gives 2.5, and that price is reported as the loss against the winning source.
            if (ad.costPerMille <= 0.0) {
                // Recovery from encrypted cpm values
                ad.costPerMille = adapter.getExpectedCost()
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "${request.logTag}: Loaded encrypted revenue so used expected cost")
                }
            }
            adapter.reportLoss(ad.costPerMille, ad.sourceId)
        }

        if (ad.extras == null) {
            // Ads without extras get default ones named after the unit when the winner is the
            // IronSource source, otherwise "Lost".
            val lineItemName = if (ad.sourceId == AdSourceId.IRONSOURCE) {
                request.unitLabel
            } else {
                "Lost"
            }
            ad.extras = MediationAdFactory.buildExtras(ad.sourceId, lineItemName, "is")
        }

        // Null tells the caller that no core ad is linked to this banner.
        return null
    }

    fun getInstanceName(data: AdData): String {
        return data.getString("instanceName")
    }

    fun getAdUnitId(data: AdData): String {
        return data.adUnitData["adUnitId"].toString()
    }

}
