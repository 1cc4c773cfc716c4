/*
 * Serves as a Google Mobile Ads mediation adapter whose five load methods all funnel into one
 * private loadAd. loadAd fetches a BridgeAdLoader from MediationTracker using the configuration's
 * mediation extras and passes it the load callback, or fails the callback when no loader is found.
 * Initialization succeeds at once with no setup. Both version getters build VersionInfo by
 * splitting dotted strings, falling back to 0.0.0 when there are too few parts.
 */
package com.velvovik.adapters.google.core

import android.content.Context

import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

class CASBridge : Adapter() {
    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: MutableList<MediationConfiguration>
    ) {
        // Reports success immediately and ignores the configurations list, so loads never wait on
        // any setup step here.
        callback.onInitializationSucceeded()
    }

    override fun getSDKVersionInfo(): VersionInfo {
        val versionParts =
            CAS.getSDKVersion().split('.')
        if (versionParts.size >= 3) {
            return VersionInfo(
                Integer.parseInt(versionParts[0]), Integer.parseInt(
                    versionParts[1]
                ), Integer.parseInt(versionParts[2])
            )
        }
        return VersionInfo(0, 0, 0)
    }

    override fun getVersionInfo(): VersionInfo {
        val versionParts =
            "24.8.0.0".split('.')
        if (versionParts.size >= 4) {
            return VersionInfo(
                Integer.parseInt(versionParts[0]),
                Integer.parseInt(versionParts[1]),
                Integer.parseInt(versionParts[2])
                        * 100 + Integer.parseInt(versionParts[3])
            )
        }
        return VersionInfo(0, 0, 0)
    }

    override fun loadBannerAd(
        config: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        loadAd(config, callback)
    }

    override fun loadInterstitialAd(
        config: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        loadAd(config, callback)
    }

    override fun loadRewardedAd(
        config: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        loadAd(config, callback)
    }

    override fun loadAppOpenAd(
        config: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        loadAd(config, callback)
    }

    override fun loadNativeAdMapper(
        config: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
        loadAd(config, callback)
    }

    /**
     * Every format lands here with its callback's type arguments erased, and whichever loader the
     * token names receives the callback regardless of the requested format.
     */
    private fun loadAd(config: MediationAdConfiguration, callback: MediationAdLoadCallback<*, *>) {
        val adLoader = MediationTracker.findLoader(config)
        if (adLoader != null) {
            // The cast is unchecked, so the ad the loader later reports must match the type the
            // calling format's callback expects.
            @Suppress("UNCHECKED_CAST")
            adLoader.load(config, callback as MediationAdLoadCallback<Any, MediationAdCallback>)
        } else {
            // Reached when the extras carry no token, or when the token has no loader object and
            // its id is no longer in the tracker's map, for example after applyResponse removed
            // it.
            callback.onFailure(AdError(10, "Invalid load state", "com.velvovik"))
        }
    }
}
