package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.inmobi.sdk.InMobiSdk

/**
 * Entry of InMobi (source 10): initialises its SDK with the configured account id and creates the
 * banner and native loaders, which start loading when they are constructed. A banner can also bid
 * on the client side (preloaded, rendered on a win) where the "client_bid_flow" parameter is 1.
 */
class InMobiAdapter : MediationAdapterBase(), MediationRtbAdapter {

    /**
     * Client-side bidding stays enabled unless this is set.
     */
    override var isClientRtbDisabled = false

    // The native loader loads bid markup too; only the banner preloads a client-side bid.
    override fun supportBidding(): Int = 0x400 or AdFormat.BANNER.bit or AdFormat.NATIVE.bit

    override fun isInitialized(): Boolean = InMobiSdk.isSDKInitialized()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an account id requireAppID has already failed the request.
        val accountId = request.requireAppID() ?: return
        // A null error means success. Any error fails the request with code 0 and InMobi's
        // message.
        InMobiSdk.init(request.context, accountId) { error ->
            if (error == null) request.onSuccess() else request.onFailure(AdError(0, error.message))
        }
    }

    // No bidding token is collected: the endpoint bid is sent with an empty signal.
    override fun collectSignals(request: MediationAdSignalRequest) {
        request.onSuccess("")
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // A unit id that is not a number has already failed the request in placementId, so no
        // loader is created.
        val placementId = placementId(request) ?: return null
        return InMobiBannerAd(request, placementId)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val placementId = placementId(request) ?: return null
        return InMobiNativeAdLoader(request, placementId)
    }

    // InMobi placement ids are numbers; any other unit id fails the request.
    private fun placementId(request: MediationAdUnitRequest): Long? {
        // "1234567890" gives 1234567890. "abc", or a number beyond the Long range, gives null.
        val id = request.unitId.toLongOrNull()
        if (id == null) request.onFailure(AdError(10, "Placement id is not a number: ${request.unitId}"))
        return id
    }
}
