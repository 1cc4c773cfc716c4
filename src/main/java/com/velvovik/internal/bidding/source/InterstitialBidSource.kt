package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.mediation.MediationAdapterTask
import com.velvovik.internal.mediation.MediationUnitInfo

/**
 * OpenRTB 2.5 bid source for units of source type 2 and 26. The endpoint address is the adapter's
 * "bid_endpoint" setting.
 */
internal class InterstitialBidSource(
    data: MediationUnitInfo,
    request: AdContentRequest,
    config: MediationAdapterTask
) : OpenRtbBidRequest(data, request, config.getStrParameter("bid_endpoint") ?: "", 5)
