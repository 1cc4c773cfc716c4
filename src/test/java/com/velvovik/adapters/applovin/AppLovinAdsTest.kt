/*
 * Runs AppLovin ads end to end through the SDK under Robolectric, then checks the adapter's
 * mapping rules. Most tests build a configuration with coreConfig or networkConfig, open it in
 * ScreenAdTestSdk, show through a helper or a CASInterstitial, pump until events arrive and
 * compare the recorded list in order. The bridge tests give MAX a parameters line naming
 * CASBridgeMediationAdapter, so MAX loads through the SDK's own waterfall. The remaining tests
 * call the hub, helper and adapter directly.
 */
package com.velvovik.adapters.applovin

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.impl.mediation.MaxAdapterParametersImpl
import com.applovin.impl.y2
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapters.CASBridgeMediationAdapter
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub.applyMaxAdData
import com.velvovik.adapters.applovin.demand.AppLovinInterstitialAdapter
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Core AppLovin units load through MAX (the stand-in) and show with their callbacks, the way an app
 * uses them; exchange units load by zone; MAX loads the SDK's own waterfall through the bridge;
 * then the adapter's rules: errors, floor, revenue precision and network.
 */
@RunWith(RobolectricTestRunner::class)
class AppLovinAdsTest {

    /**
     * Clears AppLovinSdk state and the hub's cached sdk, so every test starts uninitialised and no
     * failure queued by an earlier test carries over.
     */
    @Before
    fun resetSdk() {
        AppLovinSdk.reset()
        AppLovinAdapterHub.sdk = null
    }

    /** A Core AppLovin unit of [format] whose MAX ad unit is [maxUnit], before the Bigo [units]. */
    private fun coreConfig(format: AdFormat, maxUnit: String, vararg units: Triple<AdFormat, String, Double>): String {
        // Starts from bigoConfig's units and appends the AppLovin unit last; its settings name the
        // MAX ad unit under the format's field followed by _id.
        val config = JSONObject(bigoConfig(*units))
        val list = config.getJSONArray("units")
        list.put(JSONObject().put("net", "AppLovin").put("id", 5).put("label", "Core$maxUnit")
            .put("settings", """{"${format.field}_id": "$maxUnit"}"""))
        // Weights are indexed by format value: null for every lower format and, at format.value,
        // one weight per unit, with 1 only for the appended AppLovin unit. For example, format
        // value 2 with one bigoConfig unit gives [null, null, [0, 1]].
        val weights = JSONArray()
        for (value in 0..format.value) {
            weights.put(if (value == format.value) JSONArray(List(list.length()) { if (it == list.length() - 1) 1 else 0 }) else JSONObject.NULL)
        }
        // The first test shows that bundleAppId becomes AppLovin's SDK key.
        return config.put("weights", weights).put("bundleAppId", "test-key").toString()
    }

    /**
     * Parameters shaped as MAX passes them to the bridge adapter: its class name, the MAX unit, a
     * network_name extra, and the floor as text, which validateLoad later parses.
     */
    private fun bridgeLine(maxUnit: String, floor: String) = MaxAdapterParametersImpl(
        CASBridgeMediationAdapter::class.java.name, maxUnit, Bundle().apply { putString("network_name", "CAS.AI") }, floor
    )

    @Test
    fun coreInterstitialInitialisesMaxLoadsAndShowsWithCallbacks() {
        // setAdRevenue sets MAX's revenue to 0.002 with exact precision, and the impression
        // reports 0.002 unchanged, not divided by 1000 the way configured CPMs are.
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter")).use { sdk ->
            AppLovinSdk.setAdRevenue(0.002, "exact")
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded max-inter", "shown", "impression AppLovin max-inter 0.002", "clicked", "dismissed"),
                sdk.events
            )
            // The configuration's bundleAppId is AppLovin's SDK key.
            assertEquals("test-key", AppLovinSdk.getInstance(sdk.activity).sdkKey)
        }
    }

    @Test
    fun coreRewardedShowsAndRewardsTheUser() {
        ScreenAdTestSdk(coreConfig(AdFormat.REWARDED, "max-reward")).use { sdk ->
            sdk.showRewarded()
            // Without setAdRevenue the MAX ad reports 0.001 per impression; the reward arrives
            // after the click and before the dismiss.
            assertEquals(
                listOf("loaded max-reward", "shown", "impression AppLovin max-reward 0.001", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun coreAppOpenAdLoadsAndShows() {
        ScreenAdTestSdk(coreConfig(AdFormat.APP_OPEN, "max-open")).use { sdk ->
            sdk.showAppOpen()
            assertEquals(
                listOf("loaded max-open", "shown", "impression AppLovin max-open 0.001", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun coreNativeAdRendersWithImpressionAndClick() {
        // Loads one native ad through NativeAdTestLoader and checks its three text assets before
        // rendering.
        ScreenAdTestSdk(coreConfig(AdFormat.NATIVE, "max-native")).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1).single()
            assertEquals(listOf("Native ad", "A plain native ad", "Open"), listOf(ad.headline, ad.body, ad.callToAction))

            val view = CASNativeView(sdk.activity)
            view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
            view.setNativeAd(ad)
            // The view is attached before the wait, and the wait for two events covers the load
            // and the impression, so the click comes after both.
            sdk.activity.setContentView(view)
            sdk.runUntil { sdk.events.size >= 2 }
            view.callToActionView!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded max-native", "impression AppLovin max-native 0.001", "clicked"), sdk.events)
        }
    }

    @Test
    fun maxNoFillReachesTheAppWithoutTheWaterfall() {
        // coreConfig gives the bigoConfig interstitial at CPM 2.5 weight 0, and failNextLoad(204)
        // makes MAX report no fill; the only event is NO_FILL, with no load of another unit.
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter", Triple(AdFormat.INTERSTITIAL, "bigo-inter", 2.5))).use { sdk ->
            AppLovinSdk.failNextLoad(204)
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("load failed ${AdError.NO_FILL.code}"), sdk.events)
        }
    }

    @Test
    fun maxDisplayFailureReachesTheApp() {
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter")).use { sdk ->
            AppLovinSdk.failNextShow()
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            // The show fails inside MAX; the second event, after the load, must be a show failure
            // with code 0.
            ad.show(sdk.activity)
            sdk.runUntil { sdk.events.size > 1 }
            assertEquals("show failed 0", sdk.events[1])
        }
    }

    @Test
    fun failedZoneUnitFallsThroughToTheNextExchangeAd() {
        // Two AppLovin zone units; the single queued 204 failure knocks out zone-high, which is
        // tried first, so zone-low loads and its impression is 1.5 / 1000 = 0.0015.
        val config = networkConfig("AppLovin", 5, Triple(AdFormat.INTERSTITIAL, "zone-high", 2.5), Triple(AdFormat.INTERSTITIAL, "zone-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            AppLovinSdk.failNextLoad(204)
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded zone-low", "shown", "impression AppLovin zone-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun zoneRewardedCompletesItsVideoAndRewards() {
        // A CPM of 8.0 gives an impression revenue of 8.0 / 1000 = 0.008.
        ScreenAdTestSdk(networkConfig("AppLovin", 5, Triple(AdFormat.REWARDED, "zone-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded zone-reward", "shown", "impression AppLovin zone-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun bannerUnitFallsThroughToTheNextNetwork() {
        val config = JSONObject(bigoConfig(Triple(AdFormat.BANNER, "bigo-banner", 1.5)))
        // bigoConfig's banner entry at index 0 is overwritten by an AppLovin banner, and the
        // bigoConfig banner is appended after it.
        config.getJSONArray("units").put(0, JSONObject().put("net", "AppLovin").put("id", 5).put("label", "al-banner")
            .put("settings", """{"banner_id": "al-banner"}"""))
            .put(JSONObject().put("net", "Bigo").put("id", 19).put("label", "bigo-banner").put("settings", """{"banner_id": "bigo-banner"}"""))
        // cpm entry 0 becomes [3.0, 1.5], one price per unit in order, which puts AppLovin above
        // the other unit; the banner presented is still bigo-banner.
        config.getJSONArray("cpm").put(0, JSONArray(listOf(3.0, 1.5)))
        ScreenAdTestSdk(config.put("bundleAppId", "test-key").toString()).use { sdk ->
            val view = CASBannerView(sdk.activity, sdk.managerId)
            view.adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) {}

                override fun onAdViewFailed(view: CASBannerView, error: AdError) {}

                override fun onAdViewClicked(view: CASBannerView) {}

                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
                    sdk.events += "presented ${info.identifier}"
                }
            }
            // The banner view is placed in the activity before load; the listener records only
            // presentations, and the single one names bigo-banner.
            sdk.activity.setContentView(FrameLayout(sdk.activity).apply { addView(view) })
            view.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("presented bigo-banner"), sdk.events)
        }
    }

    @Test
    fun bridgeLoadsTheSdkWaterfallInsideMaxAndTheAdCarriesTheWinner() {
        // The MAX unit's network line is the bridge with floor "1,25", read as 1.25; MAX loads the
        // SDK waterfall through it. The bigoConfig interstitial at 2.5 clears the floor, so the
        // events name that unit with 2.5 / 1000 = 0.0025.
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter", Triple(AdFormat.INTERSTITIAL, "bigo-inter", 2.5))).use { sdk ->
            AppLovinSdk.setAdUnitNetworks("max-inter", bridgeLine("max-inter", "1,25"))
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded bigo-inter", "shown", "impression Bigo bigo-inter 0.0025", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun bridgedBannerReachesMaxListenerThroughTheHostPart() {
        // The manager enables only the interstitial format, yet the bridged banner below is
        // expected to load.
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.BANNER, "bigo-banner", 1.5)), AdType.Interstitial.toFlag()).use { sdk ->
            // MAX serves the bridge once the SDK has its configuration.
            sdk.runUntil { MainAdapterRegistry.currentCasId == sdk.managerId }
            var banner: View? = null
            // The adapter is created by class name through reflection, matching the class name the
            // parameters line carries, and is then initialised with the activity.
            val adapter = Class.forName(CASBridgeMediationAdapter::class.java.name).getDeclaredConstructor().newInstance() as MaxAdViewAdapter
            adapter.initialize(sdk.activity)
            // The listener records the ad size from the extras, keeps the view and attaches it so
            // it can be displayed; the expected 320x50 comes from ad_width and ad_height.
            adapter.loadAdViewAd(bridgeLine("max-banner", "1.0"), MaxAdFormat.BANNER, sdk.activity, object : MaxAdViewAdapterListener {
                override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle) {
                    sdk.events += "loaded ${extraInfo.getInt("ad_width")}x${extraInfo.getInt("ad_height")}"
                    banner = adView
                    sdk.activity.setContentView(adView)
                }

                override fun onAdViewAdLoadFailed(error: MaxAdapterError) {
                    sdk.events += "load failed ${error.code}"
                }

                override fun onAdViewAdDisplayed() {
                    sdk.events += "displayed"
                }

                override fun onAdViewAdClicked() {
                    sdk.events += "clicked"
                }

                override fun onAdViewAdDisplayFailed(error: MaxAdapterError, extraInfo: Bundle?) {
                    sdk.events += "display failed"
                }
            })
            sdk.runUntil { "displayed" in sdk.events }
            // The click goes to the returned view itself and must reach MAX's listener as
            // onAdViewAdClicked.
            banner!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded 320x50", "displayed", "clicked"), sdk.events)
        }
    }

    @Test
    fun bridgedAdBelowTheFloorIsNoFillInMax() {
        // The floor of 3 is above the only waterfall price of 2.5, so MAX reports NO_FILL to the
        // app.
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter", Triple(AdFormat.INTERSTITIAL, "bigo-inter", 2.5))).use { sdk ->
            AppLovinSdk.setAdUnitNetworks("max-inter", bridgeLine("max-inter", "3"))
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("load failed ${AdError.NO_FILL.code}"), sdk.events)
        }
    }

    @Test
    fun floorIsReadWithEitherDecimalSeparator() {
        val bridge = CASBridgeMediationAdapter()
        // validateLoad returns null for a valid line and stores the parsed floor on the bridge, so
        // "1,25" becomes 1.25; a floor of "x" gives INVALID_CONFIGURATION. Each case uses its own
        // MAX unit name for getOrCreateAdapter.
        assertNull(AppLovinAdapterHub.getOrCreateAdapter(bridgeLine("floor-a", "1,25")).validateLoad(bridge, bridgeLine("floor-a", "1,25")))
        assertEquals(1.25, bridge.floor!!, 0.0)
        assertSame(
            MaxAdapterError.INVALID_CONFIGURATION,
            AppLovinAdapterHub.getOrCreateAdapter(bridgeLine("floor-b", "x")).validateLoad(bridge, bridgeLine("floor-b", "x"))
        )
    }

    @Test
    fun sdkErrorsMapToMaxErrors() {
        // NO_FILL maps to MAX's NO_FILL and code 10 maps to INVALID_CONFIGURATION; TIMEOUT becomes
        // INTERNAL_ERROR, which carries the SDK code as thirdPartyErrorCode.
        assertSame(MaxAdapterError.NO_FILL, AppLovinAdHelper.toMaxError(AdError.NO_FILL))
        assertSame(MaxAdapterError.INVALID_CONFIGURATION, AppLovinAdHelper.toMaxError(AdError(10)))
        val error = AppLovinAdHelper.toMaxError(AdError.TIMEOUT)!!
        assertEquals(listOf(MaxAdapterError.INTERNAL_ERROR.code, AdError.TIMEOUT.code), listOf(error.code, error.thirdPartyErrorCode))
    }

    @Test
    fun legacyLoadErrorsMapToSdkErrorCodes() {
        // Pairs of an AppLovin load error code and the expected SDK code: 204, -22, -1001 and
        // -1009 map to no fill, not initialised, timeout and no connection; -7 maps to 10; -800,
        // -201 and 42 all give 0.
        val cases = listOf(
            204 to AdError.NO_FILL.code, -22 to AdError.NOT_INITIALIZED.code, -1001 to AdError.TIMEOUT.code,
            -1009 to AdError.NO_CONNECTION.code, -7 to 10, -800 to 0, -201 to 0, 42 to 0
        )
        for ((code, expected) in cases) {
            var failure: AdError? = null
            val callback = object : MediationAdLoadCallback {
                override fun getLogTag() = "Test"
                override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}
                override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                    failure = error
                }

                override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {}
            }
            // A fresh interstitial request with the capturing callback becomes the adapter's
            // pendingRequest, so failedToReceiveAd reports through it; the assertion message names
            // the code of a failing case.
            val request = MediationAdFactory.buildRequest(AdFormat.INTERSTITIAL)
            (request as AdContentRequest).setLoadCallback(callback)
            AppLovinInterstitialAdapter().apply { pendingRequest = request }.failedToReceiveAd(code)
            assertEquals("code $code", expected, failure!!.code)
        }
    }

    @Test
    fun revenueAndPrecisionOfTheMaxAd() {
        // Each case gives the precision text, the MAX revenue, and the expected precision and CPM:
        // "exact", "publisher_defined" and "estimated" give 1, 2 and 3, and revenue 0.002 becomes
        // CPM 0.002 × 1000 = 2.0; an empty precision with revenue -0.5 gives 0 and CPM 0.0.
        val cases = listOf(
            Triple("exact", 0.002, 1 to 2.0), Triple("publisher_defined", 0.002, 2 to 2.0),
            Triple("estimated", 0.002, 3 to 2.0), Triple("", -0.5, 0 to 0.0)
        )
        for ((precision, revenue, expected) in cases) {
            val ad = MediationAdBase(5, "")
            // applyMaxAdData copies the MAX ad's revenue and precision onto a bare
            // MediationAdBase.
            ad.applyMaxAdData(y2("max-unit", "AppLovin", "", null, revenue, precision, null), null, null)
            assertEquals(precision, expected, ad.revenuePrecision to ad.costPerMille)
        }
    }

    @Test
    fun adOfAnotherNetworkInMaxTakesItsPlacement() {
        // setAdNetwork makes the MAX ad come from another network with its own placement; the
        // loaded info reports that network and placement, with the unit label "Lost" instead of
        // the configured one.
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "max-inter")).use { sdk ->
            AppLovinSdk.setAdNetwork("Mintegral", "mint-placement")
            var info: AdContentInfo? = null
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = object : com.velvovik.sdk.screen.ScreenAdContentCallback() {
                override fun onAdLoaded(ad: AdContentInfo) {
                    info = ad
                }
            }
            ad.load()
            sdk.runUntil { info != null }
            assertEquals(listOf("Mintegral", "mint-placement", "Lost"), listOf(info!!.sourceName, info!!.sourceUnitId, info!!.unitLabel))
        }
    }
}
