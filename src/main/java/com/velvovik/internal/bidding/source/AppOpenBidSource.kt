package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.mediation.MediationAdapterTask
import com.velvovik.internal.mediation.MediationUnitInfo

/**
 * OpenRTB 2.5 bid source for units of source type 27. The endpoint address is the adapter's
 * "bid_endpoint" setting. This is the one source whose request body is not gzip-compressed
 * (EndpointBidAd.isStandardBidder).
 */
internal class AppOpenBidSource(
    data: MediationUnitInfo,
    request: AdContentRequest,
    config: MediationAdapterTask
) : OpenRtbBidRequest(data, request, config.getStrParameter("bid_endpoint") ?: "", 5)
