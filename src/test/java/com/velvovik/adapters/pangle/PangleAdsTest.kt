/*
 * Drives each Pangle format through ScreenAdTestSdk with a networkConfig for source 24 and checks
 * the exact event log: waterfall fall-through, rewarded, app open, banner, native, client-side
 * bids and endpoint bids. It then checks PangleRequestHelper's error mapping and that user data
 * from the adapter's remote settings reaches PAGSdk and PAGConfig. Before each test, Pangle's
 * state is reset and the shared adapter's client bidding is switched back on, because the adapter
 * instance outlives a single test.
 */
package com.velvovik.adapters.pangle

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.cleversolutions.ads.AdError
import com.velvovik.internal.bidding.BiddingAdUnit
import com.velvovik.internal.bidding.interstitialController
import com.velvovik.internal.bidding.showEndpointBid
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.nativead.showInOwnViews
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Each format of Pangle loads from its stand-in through the configuration's waterfall and shows
 * with its callbacks, the way an app uses it; then the adapter's error mapping and user data.
 */
@RunWith(RobolectricTestRunner::class)
class PangleAdsTest {

    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("Pangle", 24, *units)

    @Before
    fun resetSdk() {
        // Clears queued failures, bid prices and recorded notices so each test starts from a known
        // Pangle state.
        PAGSdk.reset()
        // An endpoint bid of an earlier test turned the shared adapter's client bidding off.
        (AdapterRegistry.getByIndex(24).adapter as? PangleAdapter)?.isClientRtbDisabled = false
    }

    @Test
    fun interstitialFallsThroughTheWaterfallAndShowsWithCallbacksInOrder() {
        // Units are given in descending CPM, so the single no-fill is expected on pag-high and
        // pag-low at 1.5 serves, logged as 0.0015.
        val config = config(Triple(AdFormat.INTERSTITIAL, "pag-high", 2.5), Triple(AdFormat.INTERSTITIAL, "pag-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            PAGSdk.failNextLoad(PAGSdk.ERROR_NO_FILL, "No fill")
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded pag-low", "shown", "impression Pangle pag-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedShowsAndRewardsTheUser() {
        ScreenAdTestSdk(config(Triple(AdFormat.REWARDED, "pag-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            // For rewarded, the reward event is expected after the click and before the dismissal.
            assertEquals(
                listOf("loaded pag-reward", "shown", "impression Pangle pag-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun appOpenAdLoadsAndShows() {
        ScreenAdTestSdk(config(Triple(AdFormat.APP_OPEN, "pag-open", 3.0))).use { sdk ->
            sdk.showAppOpen()
            // App open follows the same order as interstitial, with no reward; its CPM of 3.0 is
            // logged as 0.003.
            assertEquals(
                listOf("loaded pag-open", "shown", "impression Pangle pag-open 0.003", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun bannerShowsInItsViewWithImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "pag-banner", 2.0))).use { sdk ->
            val view = sdk.bannerOnScreen()
            sdk.runUntil { sdk.events.any { it.startsWith("impression") } }
            findText(view, "Banner ad")!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            // One impression and one presented callback, though the banner reports it as its view attaches.
            assertEquals(listOf("view loaded", "impression Pangle pag-banner 0.002", "view presented Pangle 2.0", "clicked"), sdk.events)
        }
    }

    @Test
    fun nativeAdLoadsItsAssetsAndCountsImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.NATIVE, "pag-native", 2.0))).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1).single()
            // Checks the headline, body and call to action the loaded ad exposes.
            assertEquals(listOf("Native ad", "A plain native ad", "Open"), listOf(ad.headline, ad.body, ad.callToAction))

            // The ad is shown in the test's own views, with its call-to-action view required to be
            // present.
            val cta = sdk.showInOwnViews(ad) { callToActionView!! }.callToActionView!!
            // Two events, the load and the impression, must be logged before the click so the log
            // order is fixed.
            sdk.runUntil { sdk.events.size >= 2 }
            cta.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded pag-native", "impression Pangle pag-native 0.002", "clicked"), sdk.events)
        }
    }

    @Test
    fun clientBidBesideTheWaterfallServesAtTheHigherPriceAndHearsItsOutcome() {
        // The cpm slot for interstitial lists 1.0 for the bid unit pag-bid and 3.0 for the
        // waterfall unit inter-high, in unit order.
        val config = """{"units": [{"net": "Pangle", "id": 24, "label": "pag-bid", "settings": "{\"inter_rtb\": \"pag-bid\"}"},
            {"net": "Bigo", "id": 19, "label": "inter-high", "settings": "{\"inter_id\": \"inter-high\"}"}],
            "cpm": [[], [1.0, 3.0]], "adapters": [{"id": 24, "appid": "test-app"}, {"id": 19, "appid": "test-app"}]}"""
        ScreenAdTestSdk(config).use { sdk ->
            // The waterfall unit above the bid serves; the fresh bid is kept without a notice.
            PAGSdk.setBidPrice("pag-bid", 2.0)
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("loaded inter-high"), sdk.events)
            assertEquals(emptyList<String>(), PAGSdk.notices)

            // Once expired, the kept bid hears its loss; a new bid above the waterfall wins at 80% of its price.
            (sdk.interstitialController().bidding.units.single() as BiddingAdUnit).expireTimeMillis = System.currentTimeMillis() - 1
            PAGSdk.setBidPrice("pag-bid", 4.0)
            sdk.events.clear()
            sdk.showInterstitial()
            assertEquals(listOf("loaded pag-bid", "shown", "impression Pangle pag-bid 0.004", "clicked", "dismissed"), sdk.events)
            // The winning price is 4.0 × 0.8 = 3.2, still above the waterfall's 3.0; the earlier
            // bid's loss notice comes first.
            assertEquals(listOf("loss 0.0 102 unknown", "win 3.2"), PAGSdk.notices)
        }
    }

    @Test
    fun endpointBidLoadsTheWonMarkupAndShowsIt() {
        // The block runs as the SDK of the endpoint bid, and the returned value is the impression
        // id that the won markup is expected to contain.
        val imp = showEndpointBid("Pangle", 24, "sbid", Triple(AdFormat.INTERSTITIAL, "pag-sbid", 1.0)) {
            showInterstitial()
            assertEquals(listOf("loaded pag-sbid", "shown", "impression Pangle pag-sbid 0.0025", "clicked", "dismissed"), events)
        }
        // The ad shows the won markup, its macros replaced.
        val layout = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("<ad imp=\"$imp\" price=\"2\"/>", (layout.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun loadErrorsMapToSdkErrorCodes() {
        // Pairs of Pangle load error codes with expected SDK codes. -16 joins the no-fill code,
        // and 602 joins -2, while 50000 falls to 0.
        val cases = listOf(
            PAGSdk.ERROR_NO_FILL to AdError.NO_FILL.code,
            -16 to AdError.NO_FILL.code,
            40006 to 10,
            -11 to AdError.EXPIRED.code,
            -2 to AdError.NO_CONNECTION.code,
            602 to AdError.NO_CONNECTION.code,
            PAGSdk.ERROR_NOT_INITIALIZED to AdError.NOT_INITIALIZED.code,
            50000 to 0
        )
        for ((code, expected) in cases) {
            assertEquals("code $code", expected, PangleRequestHelper.toAdError(code, "Failed").code)
        }
    }

    @Test
    fun userDataFromTheRemoteParametersReachesPangleAtInit() {
        // The user data is a setting of the Pangle adapter in the configuration.
        val config = config(Triple(AdFormat.INTERSTITIAL, "pag-user", 1.0)).replace(
            "\"appid\": \"test-app\"",
            "\"appid\": \"test-app\", \"pag_config_user_data\": \"[{\\\"name\\\":\\\"mediation\\\",\\\"value\\\":\\\"cas\\\"}]\""
        )
        // Loading one interstitial is enough to initialize Pangle, which is when the app id and
        // user data are passed on.
        ScreenAdTestSdk(config).use { sdk ->
            CASInterstitial(sdk.activity, sdk.managerId).apply { contentCallback = sdk.callback }.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals("test-app", PAGSdk.getAppId())
            assertEquals("""[{"name":"mediation","value":"cas"}]""", PAGConfig.getUserData())
        }
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the given text, or
     * null if no view in the tree matches.
     */
    private fun findText(group: ViewGroup, text: String): View? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is TextView && child.text == text) return child
            if (child is ViewGroup) findText(child, text)?.let { return it }
        }
        return null
    }
}
