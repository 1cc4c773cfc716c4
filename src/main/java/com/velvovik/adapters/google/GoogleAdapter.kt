package com.velvovik.adapters.google

import com.velvovik.adapters.google.core.LoaderHolder
import com.velvovik.adapters.google.core.MediationTracker
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo

/**
 * Entry of Google Mobile Ads (source 0): initialises Google Mobile Ads and creates the ad of each
 * format, which loads its unit through Google's mediation: GoogleScreenAd (interstitial, rewarded,
 * app open), GoogleBannerAd and GoogleNativeAd.
 */
class GoogleAdapter : MediationAdapterBase() {

    @Volatile
    private var initialized = false

    override fun isInitialized(): Boolean = initialized

    override fun initAds(request: MediationMutableInitAdRequest) {
        MobileAds.initialize(request.context) {
            // The flag is set before onSuccess so isInitialized is true by the time success
            // arrives.
            initialized = true
            request.onSuccess()
        }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = GoogleBannerAd(request)

    /**
     * Interstitial, rewarded and app open share GoogleScreenAd.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = GoogleScreenAd(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = GoogleScreenAd(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = GoogleScreenAd(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = GoogleNativeAd(request)
}

/**
 * The Google side of one load of [ad]: the Google request and Google's events of the ad. Only a
 * "Core" unit attaches a BridgeAdLoader to the request, through which CASBridge inside Google's
 * mediation runs this SDK's own waterfall; the bridge it returns is destroyed with the ad.
 */
internal open class GoogleLoad(private val ad: MediationAd, private val request: MediationAdUnitRequest) : AdListener() {

    /**
     * Stays empty for units that are not "Core".
     */
    private val holder = LoaderHolder(null)
    private var bridge: MediationAdBridge? = null
    val adRequest: AdRequest

    init {
        val builder = AdRequest.Builder()
        // The loader must be attached through the builder before build(); the case-sensitive
        // "Core" prefix decides.
        if (request.unitLabel.startsWith("Core")) {
            holder.setLoader(MediationTracker.attachLoader(request, builder))
        }
        // One AdRequest is built per load.
        adRequest = builder.build()
    }

    /** Applies Google's response to the ad: the winner's network, price and unit. */
    fun applyResponse(info: ResponseInfo) {
        // The returned bridge is kept so destroy can release it; it is null when no bridge was
        // returned.
        bridge = with(MediationTracker) { ad.applyResponse(holder, info, request) }
    }

    fun destroy() {
        // Cleared after destroying, so a second destroy does nothing.
        bridge?.destroyAd()
        bridge = null
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Google's error code and message are passed on unchanged.
        request.onFailure(AdError(error.code, error.message))
    }

    override fun onAdImpression() {
        // With no listener set the event is dropped.
        ad.listener?.onAdImpression(ad)
    }

    override fun onAdClicked() {
        ad.listener?.onAdClicked(ad)
    }
}
