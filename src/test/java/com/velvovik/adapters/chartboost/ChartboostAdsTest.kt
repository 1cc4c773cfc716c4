/*
 * Runs Chartboost formats end to end through the SDK under Robolectric, then checks how cache and
 * show errors reach the app. Each test builds a Chartboost configuration with config or
 * showEndpointBid and opens it in ScreenAdTestSdk. It queues failures through Chartboost's
 * failNext hooks before a load or show, pumps until the expected events appear and compares the
 * recorded list. bannerView records a banner's listener events, and findText finds the rendered
 * text to click. Chartboost is reset before each test and before each error case, so a queued
 * failure hits only the next load.
 */
package com.velvovik.adapters.chartboost

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.bidding.showEndpointBid
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each format of Chartboost caches from its stand-in through the configuration's waterfall and
 * shows with its callbacks, the way an app uses it; then the adapter's error mapping.
 */
@RunWith(RobolectricTestRunner::class)
class ChartboostAdsTest {

    /**
     * Chartboost units for networkConfig, each Triple giving the format, unit id and CPM.
     */
    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("Chartboost", 3, *units)

    @Before
    fun resetSdk() {
        Chartboost.reset()
    }

    @Test
    fun interstitialFallsThroughTheWaterfallAndShowsWithCallbacksInOrder() {
        // The queued NO_AD_FOUND fails cb-high, the first of the two, so cb-low at 1.5 is shown
        // and its impression reports 1.5 / 1000 = 0.0015.
        val config = config(Triple(AdFormat.INTERSTITIAL, "cb-high", 2.5), Triple(AdFormat.INTERSTITIAL, "cb-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            Chartboost.failNextCache(CacheError.Code.NO_AD_FOUND)
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded cb-low", "shown", "impression Chartboost cb-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedShowsAndRewardsTheUser() {
        ScreenAdTestSdk(config(Triple(AdFormat.REWARDED, "cb-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded cb-reward", "shown", "impression Chartboost cb-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedBidThroughTheEndpointLoadsTheWonMarkupAndShows() {
        // The unit's configured CPM is 1.0, yet the impression reports 0.0025, a CPM of 2.5, so
        // the revenue follows the bid won through the endpoint.
        showEndpointBid("Chartboost", 3, "rtb", Triple(AdFormat.REWARDED, "cb-bid", 1.0)) {
            showRewarded()
            assertEquals(listOf("loaded cb-bid", "shown", "impression Chartboost cb-bid 0.0025", "clicked", "reward", "dismissed"), events)
        }
    }

    @Test
    fun bannerShowsInItsViewWithImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "cb-banner", 2.0))).use { sdk ->
            val view = bannerView(sdk)
            sdk.activity.setContentView(FrameLayout(sdk.activity).apply { addView(view) })
            view.load()
            // The banner shows its cached ad 500 ms after the view is handed out.
            sdk.runUntil { sdk.events.any { it.startsWith("impression") } }
            // findText locates the rendered headline inside the banner view, and clicking it must
            // reach the banner listener.
            findText(view, "Banner ad")!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            // Only the first three events are fixed in order; the click is checked as the last
            // event.
            assertEquals(
                listOf("loaded", "impression Chartboost cb-banner 0.002", "presented cb-banner"),
                sdk.events.take(3)
            )
            assertEquals("clicked", sdk.events.last())
        }
    }

    @Test
    fun cacheErrorsReachTheAppAsSdkErrorCodes() {
        // Pairs of a Chartboost cache error and the expected SDK code: no ad found, network
        // failure and session not started map to no fill, no connection and not initialised;
        // BANNER_DISABLED maps to 10.
        val cases = listOf(
            CacheError.Code.NO_AD_FOUND to AdError.NO_FILL.code,
            CacheError.Code.NETWORK_FAILURE to AdError.NO_CONNECTION.code,
            CacheError.Code.SESSION_NOT_STARTED to AdError.NOT_INITIALIZED.code,
            CacheError.Code.BANNER_DISABLED to 10
        )
        for ((code, expected) in cases) {
            Chartboost.reset()
            // A new SDK and a new interstitial for each case, so each queued failure meets one
            // fresh load and the list holds only that failure.
            ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "cb-inter", 2.0))).use { sdk ->
                val ad = CASInterstitial(sdk.activity, sdk.managerId)
                ad.contentCallback = sdk.callback
                Chartboost.failNextCache(code)
                ad.load()
                sdk.runUntil { sdk.events.isNotEmpty() }
                assertEquals("code $code", listOf("load failed $expected"), sdk.events)
            }
        }
    }

    @Test
    fun showingWithNoCachedAdFailsAsNotReady() {
        ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "cb-inter", 2.0))).use { sdk ->
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            // The failure is queued after the load succeeds, so it hits the show; NO_CACHED_AD
            // reaches the app as NOT_READY.
            Chartboost.failNextShow(ShowError.Code.NO_CACHED_AD)
            ad.show(sdk.activity)
            sdk.runUntil { sdk.events.size >= 2 }
            assertEquals(listOf("loaded cb-inter", "show failed ${AdError.NOT_READY.code}"), sdk.events)
        }
    }

    /**
     * A banner view of the test manager whose listener writes loaded, failed, clicked and
     * presented events, with impressions going to the shared recorder.
     */
    private fun bannerView(sdk: ScreenAdTestSdk) = CASBannerView(sdk.activity, sdk.managerId).apply {
        adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) {
                sdk.events += "loaded"
            }

            override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                sdk.events += "load failed ${error.code}"
            }

            override fun onAdViewClicked(view: CASBannerView) {
                sdk.events += "clicked"
            }

            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
                sdk.events += "presented ${info.identifier}"
            }
        }
        onImpressionListener = sdk.impressions
    }

    /**
     * Searches the view tree depth first for the first TextView whose text equals the given text,
     * and returns null when none matches.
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
