package com.velvovik.adapters.applovin

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub
import com.velvovik.adapters.applovin.demand.AppLovinInterstitialAdapter
import com.velvovik.adapters.applovin.demand.AppLovinRewardedAdapter
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * Entry of the AppLovin network (source 5): initialises the AppLovin SDK with the configured SDK
 * key. "Core" units load directly through MAX with the unit id as the MAX ad unit; other units
 * load exchange ads by zone id or bid token.
 */
class AppLovinAdapter : MediationAdapterBase() {

    /**
     * Stays false until the init callback has stored the SDK in the hub.
     */
    override fun isInitialized(): Boolean = AppLovinAdapterHub.sdk != null

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Without an SDK key requireAppID has already failed the request.
        val sdkKey = request.requireAppID() ?: return
        // The UI context is preferred when the request has one.
        val sdk = AppLovinSdk.getInstance(request.uiContext ?: request.context)
        // Success is reported only from the callback, after the hub holds the SDK, so
        // isInitialized is already true when the request succeeds.
        sdk.initialize(sdkKey) {
            AppLovinAdapterHub.sdk = sdk
            request.onSuccess()
        }
    }

    /**
     * The "Core" prefix test is case-sensitive; only those units use the unit id as the MAX ad
     * unit.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader =
        if (request.unitLabel.startsWith("Core")) AppLovinFullscreenAd(request.unitId, MaxAdFormat.INTERSTITIAL)
        else AppLovinInterstitialAdapter()

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader =
        if (request.unitLabel.startsWith("Core")) AppLovinFullscreenAd(request.unitId, MaxAdFormat.REWARDED)
        else AppLovinRewardedAdapter()

    /**
     * App open and native have no exchange loader, so non-Core units fall back to the base.
     */
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? =
        if (request.unitLabel.startsWith("Core")) AppLovinFullscreenAd(request.unitId, MaxAdFormat.APP_OPEN)
        else super.loadAd(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? =
        if (request.unitLabel.startsWith("Core")) AppLovinNativeAdLoader(request)
        else super.loadAd(request)
}
