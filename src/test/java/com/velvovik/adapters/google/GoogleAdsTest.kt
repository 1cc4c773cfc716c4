package com.velvovik.adapters.google

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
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
import com.velvovik.adapters.google.core.CASBridge
import com.velvovik.adapters.google.core.MediationTracker
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sg.bigo.ads.api.BigoAdSdk

/**
 * Google units load through the Google Mobile Ads stand-in, whose mediation group lists CASBridge:
 * a "Core" unit runs the SDK's own Bigo waterfall inside Google and the ad carries the winner.
 * Then the rules of the bridge: the floor label, units without a bridge, the adapter names and
 * the winner's placement id.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleAdsTest {

    @Before
    fun resetGoogle() {
        MobileAds.reset()
    }

    /** A Google unit "google-unit" labelled [label] (a Core unit is picked by weight) and Bigo units of [format]. */
    private fun config(format: AdFormat, label: String, vararg bigo: Pair<String, Double>): String {
        // The Google unit is listed first, followed by one Bigo unit with id 19 per pair. Each
        // unit's settings name the format's field id.
        val units = listOf("""{"net": "Google", "id": 0, "label": "$label", "settings": "{\"${format.field}_id\": \"google-unit\"}"}""") +
            bigo.map { (id, _) -> """{"net": "Bigo", "id": 19, "label": "$id", "settings": "{\"${format.field}_id\": \"$id\"}"}""" }
        val core = label.startsWith("Core")
        // table builds one row per format, from 0 to INLINE_BANNER.value, where only the test's
        // format is non-null. For a Core interstitial with bigo-high 2.5 and bigo-low 1.2, the
        // interstitial row of cpm is [0.0, 2.5, 1.2] and its weight is [1].
        fun table(row: String) = (0..AdFormat.INLINE_BANNER.value).joinToString(", ", "[", "]") { if (it == format.value) row else "null" }
        val cpm = table(listOf(if (core) 0.0 else 1.0).plus(bigo.map { it.second }).joinToString(", ", "[", "]"))
        return """{"units": [${units.joinToString()}], "weights": ${table(if (core) "[1]" else "[0]")}, "cpm": $cpm,
            |"adapters": [{"id": 19, "appid": "test-app"}]}""".trimMargin()
    }

    /** Google's mediation group of the unit: [adapter] with the floor [label], Google's own ads after it or not. */
    private fun group(label: String, ownAds: Boolean = true, adapter: String = CASBridge::class.java.name, vararg credentials: Pair<String, String>) {
        // Any credentials become extra string entries next to "label" in the adapter's server
        // parameters.
        val parameters = Bundle().apply {
            putString("label", label)
            credentials.forEach { (key, value) -> putString(key, value) }
        }
        // Google's own ads, when on, can serve after the adapter, as the floor-label test relies
        // on.
        MobileAds.setMediationGroup("google-unit", adapter, parameters, ownAds)
    }

    @Test
    fun interstitialRunsTheBigoWaterfallInsideGoogle() {
        group("1.0")
        // bigo-high takes the armed NO_FILL, so the bridge serves bigo-low. Its CPM of 1.2 becomes
        // 0.0012.
        ScreenAdTestSdk(config(AdFormat.INTERSTITIAL, "CoreInter", "bigo-high" to 2.5, "bigo-low" to 1.2)).use { sdk ->
            BigoAdSdk.failNextLoad(sg.bigo.ads.api.AdError(sg.bigo.ads.api.AdError.ERROR_CODE_NO_FILL, "No fill"))
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded bigo-low", "shown", "impression Bigo bigo-low 0.0012", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedRewardsTheUserThroughGoogle() {
        group("1.0")
        ScreenAdTestSdk(config(AdFormat.REWARDED, "CoreReward", "bigo-reward" to 8.0)).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded bigo-reward", "shown", "impression Bigo bigo-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun appOpenAdLoadsAndShowsThroughGoogle() {
        group("1.0")
        ScreenAdTestSdk(config(AdFormat.APP_OPEN, "CoreAppOpen", "bigo-open" to 3.0)).use { sdk ->
            sdk.showAppOpen()
            assertEquals(
                listOf("loaded bigo-open", "shown", "impression Bigo bigo-open 0.003", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun bannerShowsTheBridgedViewInGooglesAdView() {
        group("1.0")
        ScreenAdTestSdk(config(AdFormat.BANNER, "CoreBanner", "bigo-banner" to 1.5)).use { sdk ->
            val view = sdk.bannerOnScreen()
            sdk.runUntil { sdk.events.size >= 3 }
            // Google's AdView holds the Bigo banner.
            (view.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(
                listOf("view loaded", "impression Bigo bigo-banner 0.0015", "view presented Bigo 1.5", "clicked"),
                sdk.events
            )
        }
    }

    @Test
    fun nativeAdCarriesTheBridgedAssets() {
        group("1.0")
        ScreenAdTestSdk(config(AdFormat.NATIVE, "CoreNative", "bigo-native" to 2.0)).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1)[0]
            assertEquals(listOf("Ad title", "Ad description", "Open"), listOf(ad.headline, ad.body, ad.callToAction))
            // The native view is built by hand with only a call-to-action view, which is the view
            // the test clicks.
            val view = CASNativeView(sdk.activity)
            val cta = TextView(sdk.activity)
            view.addView(cta)
            view.callToActionView = cta
            view.setNativeAd(ad)
            sdk.activity.setContentView(view)
            sdk.runUntil { sdk.events.size >= 2 }
            cta.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded bigo-native", "impression Bigo bigo-native 0.002", "clicked"), sdk.events)
        }
    }

    @Test
    fun floorLabelAboveTheWinnerOrUnreadableLetsGooglesOwnAdServe() {
        // Comma decimals count; Google's own ad is priced at the floor less 0.5, as an estimate.
        val cases = listOf("2,0" to "impression GoogleAds google-unit 0.0015", "abc" to "impression GoogleAds google-unit 0.0")
        for ((label, impression) in cases) {
            group(label)
            ScreenAdTestSdk(config(AdFormat.INTERSTITIAL, "CoreInter", "bigo-inter" to 1.2)).use { sdk ->
                sdk.showInterstitial()
                assertEquals(label, listOf("loaded google-unit", "shown", impression, "clicked", "dismissed"), sdk.events)
            }
        }
    }

    @Test
    fun unitWithoutBridgeLoaderFailsWithOwnAdsOff() {
        // The "Inter" label does not start with "Core", so config gives it weight [0], and
        // Google's own ads are switched off. The load is expected to fail with code 10 and to log
        // "Invalid load state".
        group("1.0", ownAds = false)
        ScreenAdTestSdk(config(AdFormat.INTERSTITIAL, "Inter")).use { sdk ->
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("load failed 10"), sdk.events)
            assertTrue(ShadowLog.getLogs().any { it.msg.contains("Invalid load state") })
        }
    }

    @Test
    fun anotherNetworkWinningInGoogleGivesItsPlacementId() {
        // The group's adapter is the test's PangleMediationAdapter, given the credential
        // placementid; the app hears that placement id as the loaded unit.
        group("1.0", adapter = PangleMediationAdapter::class.java.name, credentials = arrayOf("placementid" to "pangle-slot"))
        ScreenAdTestSdk(config(AdFormat.INTERSTITIAL, "CoreInter", "bigo-inter" to 1.2)).use { sdk ->
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("loaded pangle-slot"), sdk.events)
        }
    }

    @Test
    fun adapterClassNamesMapToNetworkIds() {
        // Known adapter class names map to their network ids, and an unknown name is expected to
        // give 32.
        val cases = listOf(
            "com.google.ads.mediation.pangle.PangleMediationAdapter" to 24,
            "com.google.ads.mediation.inmobi.InMobiAdapter" to 10,
            "com.google.ads.mediation.fyber.FyberMediationAdapter" to 11,
            "com.example.SomeNetworkAdapter" to 32
        )
        for ((name, id) in cases) assertEquals(name, id, MediationTracker.toAdapterId(name))
    }
}

/** Google's adapter of another network in the mediation group: it fills interstitials. */
class PangleMediationAdapter : Adapter() {
    /**
     * Reports successful initialization at once, so the group can go straight to loading.
     */
    override fun initialize(context: Context, callback: InitializationCompleteCallback, configurations: MutableList<MediationConfiguration>) =
        callback.onInitializationSucceeded()

    override fun getSDKVersionInfo() = VersionInfo(1, 0, 0)

    override fun getVersionInfo() = VersionInfo(1, 0, 0)

    /**
     * Hands back an interstitial at once; its show method does nothing.
     */
    override fun loadInterstitialAd(
        config: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        callback.onSuccess(MediationInterstitialAd { })
    }

    /**
     * Only interstitials are supported: the other load methods throw, so the tests use this
     * adapter for interstitials only.
     */
    override fun loadBannerAd(config: MediationBannerAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) =
        throw UnsupportedOperationException()

    override fun loadRewardedAd(config: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) =
        throw UnsupportedOperationException()

    override fun loadAppOpenAd(config: MediationAppOpenAdConfiguration, callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>) =
        throw UnsupportedOperationException()

    override fun loadNativeAdMapper(config: MediationNativeAdConfiguration, callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>) =
        throw UnsupportedOperationException()
}
