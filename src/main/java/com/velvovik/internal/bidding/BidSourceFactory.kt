/*
 * Chooses the bid source that will serve an ad request for a mediation adapter by trying three
 * checks in order and returning the first object produced. resolveBidSource is the entry point and
 * hands endpoint-based sources to createSource. createSource marks RTB adapters as client-RTB
 * disabled, which changes the outcome of the client bidding check that resolveBidSource runs
 * afterwards. A null result from resolveBidSource means no bid source applies to this adapter.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.bidding.source.AppOpenBidSource
import com.velvovik.internal.bidding.source.BannerBidSource
import com.velvovik.internal.bidding.source.DefaultBidSource
import com.velvovik.internal.bidding.source.InterstitialBidSource
import com.velvovik.internal.bidding.source.LegacyBidSource
import com.velvovik.internal.bidding.source.NativeAdBidSource
import com.velvovik.internal.bidding.source.NativeBidSource
import com.velvovik.internal.bidding.source.RewardedBidSource
import com.velvovik.internal.bidding.source.VideoBidSource
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdSourceId

internal object BidSourceFactory {

    @JvmStatic
    fun resolveBidSource(request: AdContentRequest, remoteData: AdConfig, data: MediationUnitInfo, adapter: MediationAdapterBase): BidAdBase? {
        // Source ids 10 and 24 are checked against the "sbid" unit parameter before any other
        // flow.
        val adapterType = adapter.config.sourceId
        when {
            (adapterType == 10 || adapterType == 24)
                && request.resolveUnitIdParam(adapter.config, "sbid") -> {
                // Fall through to the next flows when no source is created
                createSource(request, remoteData, data, adapter)?.let { return it }
            }
        }

        val config = adapter.config
        when {
            // Client-side bidding needs an RTB adapter whose client RTB is still enabled, a
            // client_bid_flow of 1 and a resolved unit parameter. client_bid_flow defaults to 0
            // for INMOBI and to 1 for every other source, so INMOBI takes this path only when the
            // parameter is set to 1 explicitly. MINTEGRAL is checked on "unit" instead of "rtb".
            // If the "sbid" branch above already called createSource, the flag is set and this
            // branch is skipped.
            adapter is MediationRtbAdapter
                    && !adapter.isClientRtbDisabled
                    && config.getIntParameter("client_bid_flow",
                if (config.sourceId == AdSourceId.INMOBI) 0 else 1) == 1
                    && request.resolveUnitIdParam(config, if (config.sourceId == AdSourceId.MINTEGRAL) "unit" else "rtb") ->
                return BiddingAdUnit(data, request)
        }

        // Last fallback for the listed source ids: when "rtb" resolves, the createSource result is
        // returned as is, null included.
        when (adapter.config.sourceId) {
            1, 2, 3, 8, 10, 15, 24, 25, 26, 27 -> {
                if (request.resolveUnitIdParam(adapter.config, "rtb"))
                    return createSource(request, remoteData, data, adapter)
            }
        }
        return null
    }

    @JvmStatic
    fun createSource(request: AdContentRequest, remoteData: AdConfig, data: MediationUnitInfo, base: MediationAdapterBase): EndpointBidAd? {
        val config = base.config
        (base as? MediationRtbAdapter)?.isClientRtbDisabled = true
        // App ids are initialised on the config before any source is constructed with it.
        config.initAppId(remoteData, data)
        // Dispatches on data.source.id rather than config.sourceId; KIDOZ and PRADO both map to
        // InterstitialBidSource.
        return when (data.source.id) {
            AdSourceId.LIFTOFF_MONETIZE -> LegacyBidSource(data, request, config)
            AdSourceId.KIDOZ -> {
                InterstitialBidSource(data, request, config)
            }
            AdSourceId.CHARTBOOST -> {
                DefaultBidSource(data, request, config)
            }
            AdSourceId.CAS_EXCHANGE -> {
                NativeBidSource(data, request, config)
            }
            AdSourceId.INMOBI -> {
                RewardedBidSource(data, request, config)
            }
            AdSourceId.YANGO_ADS -> {
                BannerBidSource(data, request, config)
            }
            AdSourceId.PANGLE -> {
                VideoBidSource(data, request, config)
            }
            AdSourceId.YSO_NETWORK -> {
                NativeAdBidSource(data, request, config)
            }
            AdSourceId.PRADO -> {
                InterstitialBidSource(data, request, config)
            }
            AdSourceId.MATICOO -> {
                AppOpenBidSource(data, request, config)
            }
            else -> {
                // The caller then sees null.
                Log.println(Log.ERROR, "CAS.AI", config.logTag + ": Not implemented Rtb Unit")
                return null
            }
        }
    }
}
