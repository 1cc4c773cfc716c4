package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

/**
 * Shared steps of the InMobi ads: request extras, error mapping and the price of a fetched ad.
 */
internal object InMobiHelper {

    /**
     * Tells InMobi which mediation loads the ad.
     */
    fun createExtras(request: MediationAdUnitRequest): Map<String, String> {
        // The version is read from the CAS SDK on each call.
        return mapOf("tp" to "c_cas", "tp-ver" to CAS.getSDKVersion())
    }

    fun toAdError(status: InMobiAdRequestStatus): AdError {
        // Three status codes map to shared errors. Any other keeps InMobi's message and code under
        // code 0, for example "msg Code: INTERNAL_ERROR".
        return when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdError.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> AdError.NO_CONNECTION
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> AdError.TIMEOUT
            else -> AdError(0, "${status.message} Code: ${status.statusCode}")
        }
    }

    /**
     * The creative and the price InMobi gives go onto the ad; without a price the ad is valued at
     * the request floor.
     */
    fun applyMetaInfo(info: AdMetaInfo, ad: MediationAd, request: MediationAdUnitRequest) {
        ad.creativeId = info.creativeID
        val bid = info.bid
        // A bid of 0 or below counts as no price. A bid of 1.25 gives 1.25 at precision 1; no bid
        // with a floor of 0.5 gives 0.5 at precision 2.
        if (bid > 0.0) {
            ad.costPerMille = bid
            ad.revenuePrecision = 1
        } else {
            ad.costPerMille = request.floor
            ad.revenuePrecision = 2
        }
    }

    /**
     * A fetch for a bid request answers the bid with the priced ad, which loads its content once
     * the bid wins; returns true then. Any other fetch waits for its load result.
     */
    fun handleFetchSuccessful(info: AdMetaInfo, ad: MediationAd?, request: MediationBannerAdRequest?): Boolean {
        // A null request or ad also returns false, and nothing is reported.
        if (request !is MediationAdBidRequest || ad !is MediationAdBid) return false
        applyMetaInfo(info, ad, request)
        request.onSuccess(ad)
        return true
    }
}
