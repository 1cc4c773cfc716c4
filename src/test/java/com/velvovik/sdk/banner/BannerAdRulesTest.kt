/*
 * Robolectric tests of a banner view's rules, using the bannerOnScreen and tickSeconds helpers
 * from BannerAdsTest. bannerOnScreen attaches a CASBannerView to the test Activity and records
 * loaded, impression, presented and click events; tickSeconds moves the main looper forward one
 * second at a time. A banner's first ad yields three events (loaded, impression and presented),
 * which is why tests wait for three before acting. The size tests build views directly, without
 * starting the SDK.
 */
package com.velvovik.sdk.banner

import android.app.Activity
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.banner.BannerAdsTest.Companion.tickSeconds
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/** The rules a banner rests on: its size, the refresh interval, a failed reload and one impression per ad. */
@RunWith(RobolectricTestRunner::class)
class BannerAdRulesTest {

    /**
     * The w800dp qualifier gives a screen wide enough that a smart banner becomes a leaderboard.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun bannerSizeAttributePicksTheSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Builds a view from an attribute set that holds only bannerSize, or holds nothing when
        // value is null.
        fun sizeOf(value: String?): AdSize {
            val attrs = Robolectric.buildAttributeSet()
            if (value != null) attrs.addAttribute(R.attr.bannerSize, value)
            return CASBannerView(activity, attrs.build()).adSize
        }
        // No value keeps the default banner; the wide screen makes the smart banner a leaderboard.
        assertEquals(AdSize.BANNER, sizeOf(null))
        assertEquals(AdSize.LEADERBOARD, sizeOf("SmartBanner"))
        assertEquals(AdSize.BANNER, sizeOf("Standard320x50"))
        // Adaptive matches the adaptive size computed for the activity's screen.
        assertEquals(AdSize.getAdaptiveBannerInScreen(activity), sizeOf("Adaptive"))
        assertEquals(AdSize.LEADERBOARD, sizeOf("Leaderboard728x90"))
        assertEquals(AdSize.MEDIUM_RECTANGLE, sizeOf("MediumRectangle300x250"))
    }

    /**
     * Each size takes the id of a standard size, and inline sizes keep the inline format.
     */
    @Test
    fun sizeTakesTheIdOfTheClosestStandardSizeAndItsFormat() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CASBannerView(activity, "sizes")
        val request = view.unit.adRequest as BannerAdRequest
        fun idAndFormat(size: AdSize): Pair<Int, AdFormat> {
            view.adSize = size
            return request.adSizeId to request.format
        }
        assertEquals(1 to AdFormat.BANNER, idAndFormat(AdSize.LEADERBOARD))
        assertEquals(2 to AdFormat.MEDIUM_RECTANGLE, idAndFormat(AdSize.MEDIUM_RECTANGLE))
        assertEquals(0 to AdFormat.BANNER, idAndFormat(AdSize.getAdaptiveBanner(activity, 400)))
        // A 320x300 inline size takes id 2, the same as the medium rectangle, yet stays
        // INLINE_BANNER.
        assertEquals(2 to AdFormat.INLINE_BANNER, idAndFormat(AdSize.getInlineBanner(320, 300)))
        assertEquals(3 to AdFormat.INLINE_BANNER, idAndFormat(AdSize.getInlineBanner(300, 40)))
        // Setting BANNER last shows that the id is recomputed on every size change.
        assertEquals(0 to AdFormat.BANNER, idAndFormat(AdSize.BANNER))
    }

    /**
     * An interval of 0 leaves the refresh job inactive, so 40 seconds on screen keep the same ad
     * and add no events.
     */
    @Test
    fun refreshIntervalBelowOneDisablesRefresh() {
        CAS.settings.bannerRefreshInterval = 0
        try {
            ScreenAdTestSdk(bigoConfig(Triple(AdFormat.BANNER, "banner", 1.0))).use { sdk ->
                val view = sdk.bannerOnScreen()
                sdk.runUntil { sdk.events.size >= 3 }
                val ad = view.getChildAt(0)
                tickSeconds(40)
                sdk.runFor(200)
                assertFalse(view.unit.refreshJob.isJobActive)
                assertSame(ad, view.getChildAt(0))
                assertEquals(3, sdk.events.size)
            }
        } finally {
            // CAS.settings outlives the test, so the interval is set back to 30 even when an
            // assertion fails.
            CAS.settings.bannerRefreshInterval = 30
        }
    }

    /**
     * A failed manual reload keeps the old ad on screen and reports it as loaded again; a new ad
     * is tried only after reload_delay_sec seconds.
     */
    @Test
    fun failedReloadKeepsTheOldAdThenRetriesAfterTheReloadDelay() {
        val config = bigoConfig(Triple(AdFormat.BANNER, "banner", 1.0), params = """{"reload_delay_sec": 5}""")
        ScreenAdTestSdk(config).use { sdk ->
            val view = sdk.bannerOnScreen()
            sdk.runUntil { sdk.events.size >= 3 }
            val ad = view.getChildAt(0)
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            view.load()
            sdk.runUntil { sdk.events.size >= 4 }
            // The old ad stays on screen and is reported as loaded again.
            assertEquals(listOf("view loaded", "impression Bigo banner 0.001", "view presented Bigo 1.0", "view loaded"), sdk.events)
            assertSame(ad, view.getChildAt(0))
            // The retry after the failure waits reload_delay_sec, then loads a new ad.
            tickSeconds(4)
            sdk.runFor(200)
            assertSame(ad, view.getChildAt(0))
            tickSeconds(1)
            // Seven events: the three of the first ad, the repeated "view loaded", and then
            // loaded, impression and presented for the new ad.
            sdk.runUntil { sdk.events.size >= 7 }
            assert(view.getChildAt(0) !== ad)
        }
    }

    /**
     * Two ads, each expected to give exactly one impression event and one presented event.
     */
    @Test
    fun impressionReportedWhileTheViewAttachesReachesTheAppOncePerAd() {
        // The Pangle banner reports its impression as its view attaches, before the SDK presents it.
        ScreenAdTestSdk(networkConfig("Pangle", 24, Triple(AdFormat.BANNER, "banner", 1.0))).use { sdk ->
            val view = sdk.bannerOnScreen()
            sdk.runUntil { sdk.events.size >= 3 }
            // The next ad is presented once again.
            view.load()
            sdk.runUntil { sdk.events.size >= 6 }
            // A further 200 ms gives a late duplicate time to appear before the exact comparison.
            sdk.runFor(200)
            val once = listOf("view loaded", "impression Pangle banner 0.001", "view presented Pangle 1.0")
            assertEquals(once + once, sdk.events)
        }
    }
}
