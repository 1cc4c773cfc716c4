package com.velvovik.adapters.yangoads

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import java.util.concurrent.CopyOnWriteArrayList

// Test adapter of the network key "YangoAds" (source 15, a network with an endpoint bid source), found by the
// registry's class name rule: its interstitial units bid through the endpoint with fixed signals, and a won
// bid loads from its markup as a screen ad that shows at once.
class YangoAdsAdapter : MediationAdapterBase() {

    override fun isInitialized(): Boolean = true

    override fun initAds(request: MediationMutableInitAdRequest) = request.onSuccess()

    override fun supportBidding(): Int = AdFormat.INTERSTITIAL.bit or 0x400

    /**
     * Fixed signals, so every bid request carries the same value.
     */
    override fun collectSignals(request: MediationAdSignalRequest) = request.onSuccess("yango-signals")

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        // Records request.bidResponse, which is null when the load had no bid.
        markups += request.bidResponse
        // Reports success before returning, so the load finishes inside this call.
        request.onSuccess(ScreenAd(request.unitId))
        return null
    }

    /**
     * The source 15 is the index that tests pass when penalizing this network.
     */
    class ScreenAd(unitId: String) : MediationAdBase(15, unitId), MediationScreenAd {
        /**
         * Only the showed and impression callbacks fire, so a show ends at the impression with no
         * click or dismissal.
         */
        override fun showScreen(listener: MediationAdListener) {
            listener.onAdShowed(this)
            listener.onAdImpression(this)
        }
    }

    /**
     * Static, so one list spans every adapter instance and test; tests clear it themselves. Its
     * copy-on-write list lets other threads read while loads append.
     */
    companion object {
        /** The markup of each load, null for a load with no bid. */
        val markups = CopyOnWriteArrayList<String?>()
    }
}
