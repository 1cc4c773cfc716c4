package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat

import sg.bigo.ads.api.BigoAdSdk

/**
 * Entry of the Bigo network (source 19): initialises the Bigo SDK with the configured app id and
 * creates the loader of each format; every loader starts loading when it is constructed.
 */
class BigoAdapter : MediationAdapterBase(), MediationRtbAdapter {

    /**
     * Client-side bidding is on unless this is set to true.
     */
    override var isClientRtbDisabled = false

    // Every format can bid on the client side (banner, interstitial, rewarded, native, app open).
    override fun supportBidding(): Int = 0x400 or AdFormat.BANNER.bit or AdFormat.INTERSTITIAL.bit or
        AdFormat.REWARDED.bit or AdFormat.NATIVE.bit or AdFormat.APP_OPEN.bit

    /**
     * The state is Bigo's own, so an init begun elsewhere also counts.
     */
    override fun isInitialized(): Boolean = BigoAdSdk.isInitialized()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an app id requireAppID has already failed the request.
        val appId = request.requireAppID() ?: return
        // Success is reported from Bigo's init callback, not when initialize returns.
        BigoAdSdk.initialize(request.context, appId) { request.onSuccess() }
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader =
        BigoBannerAdLoader(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        BigoInterstitialAdLoader(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        BigoRewardedAdLoader(request)

    // App open ads are Bigo splash ads.
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader =
        BigoSplashAdLoader(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader =
        BigoNativeAdLoader(request)
}
