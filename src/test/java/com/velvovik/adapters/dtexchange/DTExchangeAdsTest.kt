package com.velvovik.adapters.dtexchange

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each format of DT Exchange loads from its stand-in through the configuration's waterfall and
 * shows with its callbacks, the way an app uses it; then the impression price and error mapping.
 */
@RunWith(RobolectricTestRunner::class)
class DTExchangeAdsTest {

    /**
     * Each Triple is a format, a unit id and a CPM. Units go to networkConfig in the order given,
     * and the interstitial test relies on the first one listed being tried first.
     */
    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("DTExchange", 11, *units)

    @Before
    fun resetSdk() {
        InneractiveAdManager.reset()
    }

    @Test
    fun interstitialFallsThroughTheWaterfallAndShowsWithCallbacksInOrder() {
        val config = config(Triple(AdFormat.INTERSTITIAL, "dt-high", 2.5), Triple(AdFormat.INTERSTITIAL, "dt-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            InneractiveAdManager.failNextLoad(InneractiveErrorCode.NO_FILL)
            // The armed NO_FILL fails only the next load, so dt-high fails and the waterfall falls
            // to dt-low. Its CPM of 1.5 is reported as an impression revenue of 1.5 / 1000 =
            // 0.0015.
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded dt-low", "shown", "impression DTExchange dt-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedShowsAndRewardsTheUser() {
        ScreenAdTestSdk(config(Triple(AdFormat.REWARDED, "dt-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded dt-reward", "shown", "impression DTExchange dt-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun bannerShowsInItsViewWithImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "dt-banner", 2.0))).use { sdk ->
            val view = sdk.bannerOnScreen()
            // The click waits for the impression so that the order of events is fixed before the
            // assertions.
            sdk.runUntil { sdk.events.any { it.startsWith("impression") } }
            findText(view, "Banner ad")!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            // Only the first three events are compared, because the click's event comes after
            // them. The CPM of 2.0 shows up as 0.002 in the impression and as 2.0 in "view
            // presented".
            assertEquals(
                listOf("view loaded", "impression DTExchange dt-banner 0.002", "view presented DTExchange 2.0"),
                sdk.events.take(3)
            )
            assertEquals("clicked", sdk.events.last())
        }
    }

    @Test
    fun impressionPriceReplacesTheFloorOnlyInUsd() {
        val cases = listOf("USD" to "0.005", "EUR" to "0.002")
        for ((currency, revenue) in cases) {
            InneractiveAdManager.reset()
            ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "dt-inter", 2.0))).use { sdk ->
                InneractiveAdManager.setImpressionPricing(5.0, currency)
                sdk.showInterstitial()
                assertEquals(currency, "impression DTExchange dt-inter $revenue", sdk.events.first { it.startsWith("impression") })
            }
        }
    }

    @Test
    fun loadErrorsMapToSdkErrorCodes() {
        // A null code counts as no fill. A missing spot maps to the raw code 10, and a code with
        // no match maps to 0.
        val cases = listOf(
            null to AdError.NO_FILL.code,
            InneractiveErrorCode.NO_FILL to AdError.NO_FILL.code,
            InneractiveErrorCode.SDK_NOT_INITIALIZED to AdError.NOT_INITIALIZED.code,
            InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT to 10,
            InneractiveErrorCode.LOAD_TIMEOUT to AdError.NO_CONNECTION.code,
            InneractiveErrorCode.SERVER_INTERNAL_ERROR to 0
        )
        for ((code, expected) in cases) {
            assertEquals("code $code", expected, InneractiveAdUtils.toAdError(code).code)
        }
    }

    /**
     * Searches depth-first through nested groups and returns the first TextView whose text equals
     * text exactly, or null when none is found.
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
