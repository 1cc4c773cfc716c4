/*
 * Drives each fullscreen format through load, show, tap and close, with a fresh ScreenAdTestSdk
 * per test, and compares the recorded event strings with the exact order expected. Each show is
 * answered by tapAndCloseAd, which waits for the network's dialog, taps its content and then
 * presses Close, so every flow records a click before the dismissal. The last two tests use the
 * manager itself, built with the interstitial flag so it loads on its own. They check app-return
 * ads and the data passed to AdPaidCallback.
 */
package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/**
 * Each fullscreen format loads from the Bigo stand-in through the configuration's waterfall and
 * shows with its callbacks in order, the way an app uses it.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenAdsTest {

    @Test
    fun interstitialFallsThroughTheWaterfallAndShowsWithCallbacksInOrder() {
        val config = bigoConfig(
            Triple(AdFormat.INTERSTITIAL, "inter-high", 2.5),
            Triple(AdFormat.INTERSTITIAL, "inter-low", 1.5)
        )
        ScreenAdTestSdk(config).use { sdk ->
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.onImpressionListener = sdk.impressions
            // The first unit has no fill, so the next unit of the waterfall serves the ad.
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            ad.show(sdk.activity)
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }
            // Only inter-low appears, so the no-fill moved the load down the waterfall. Its
            // impression revenue 0.0015 is the 1.5 CPM floor divided by 1000.
            assertEquals(
                listOf("loaded inter-low", "shown", "impression Bigo inter-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
            // After the show, the ad no longer reports itself loaded.
            assertFalse(ad.isLoaded)
        }
    }

    @Test
    fun rewardedShowsAndRewardsTheUser() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.REWARDED, "reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            // The reward arrives after the click and before the dismissal, and the 8.0 CPM floor
            // gives 0.008 revenue.
            assertEquals(
                listOf("loaded reward", "shown", "impression Bigo reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun appOpenAdLoadsWithItsCallbackAndShows() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.APP_OPEN, "app-open", 3.0))).use { sdk ->
            val ad = CASAppOpen(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.onImpressionListener = sdk.impressions
            ad.load(object : LoadAdCallback {
                override fun onAdLoaded() {
                    sdk.events += "load callback"
                }

                override fun onAdFailedToLoad(error: com.cleversolutions.ads.AdError) {
                    sdk.events += "load callback failed"
                }
            })
            // Waits on the LoadAdCallback rather than the content callback. The expected list puts
            // the content callback's loaded event before this one.
            sdk.runUntil { "load callback" in sdk.events }
            ad.show(sdk.activity)
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }
            assertEquals(
                listOf("loaded app-open", "load callback", "shown", "impression Bigo app-open 0.003", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun appReturnAdShowsOnReturnUnlessSkippedOrDisabled() {
        val config = bigoConfig(Triple(AdFormat.INTERSTITIAL, "inter", 2.5))
        // The interstitial flag lets the manager load without an explicit call, which the
        // readiness waits rely on.
        ScreenAdTestSdk(config, AdType.Interstitial.toFlag()).use { sdk ->
            val callback = object : AdCallback {
                override fun onShown(ad: AdStatusHandler) {
                    sdk.events += "shown"
                }

                override fun onShowFailed(message: String?) {
                    sdk.events += "show failed"
                }

                override fun onClicked() {
                    sdk.events += "clicked"
                }

                override fun onComplete() {}

                override fun onClosed() {
                    sdk.events += "closed"
                }
            }
            sdk.runUntil { sdk.manager.isInterstitialReady() }
            sdk.manager.enableAppReturnAds(callback)
            // The skip covers only the next return, so the first return shows no dialog and the
            // second one does.
            sdk.manager.skipNextAppReturnAds()
            sdk.leaveAndReturn()
            sdk.runFor(500)
            assertNull(sdk.newAdDialog())

            sdk.leaveAndReturn()
            sdk.tapAndCloseAd()
            sdk.runUntil { "closed" in sdk.events }
            // Only this AdCallback writes here, so the list has no load or impression entries.
            assertEquals(listOf("shown", "clicked", "closed"), sdk.events)

            // Skip the 10 seconds after a close in which no screen ad shows.
            AppServices.appReturnHandler.showBlockedUntil = 0L
            // Waits until an interstitial is ready again. The final return's lack of a dialog then
            // comes from disabling, not from a missing ad.
            sdk.runUntil { sdk.manager.isInterstitialReady() }
            sdk.manager.disableAppReturnAds()
            sdk.leaveAndReturn()
            sdk.runFor(500)
            assertNull(sdk.newAdDialog())
        }
    }

    @Test
    fun impressionReportsNetworkCpmAndRevenue() {
        val config = bigoConfig(Triple(AdFormat.INTERSTITIAL, "inter", 2.5))
        ScreenAdTestSdk(config, AdType.Interstitial.toFlag()).use { sdk ->
            val shown = ArrayList<AdStatusHandler>()
            val paid = ArrayList<AdStatusHandler>()
            sdk.runUntil { sdk.manager.isInterstitialReady() }
            // totalRevenue is divided by 1e6 to compare it with lifetimeRevenue, which the shown
            // ad must raise by its 0.0025.
            val lifetimeBefore = AppServices.totalRevenue / 1e6
            sdk.manager.showInterstitial(sdk.activity, object : AdPaidCallback {
                override fun onShown(ad: AdStatusHandler) {
                    shown += ad
                }

                override fun onAdRevenuePaid(ad: AdStatusHandler) {
                    paid += ad
                }

                override fun onShowFailed(message: String?) {}
                override fun onClicked() {}
                override fun onComplete() {}
                override fun onClosed() {}
            })
            sdk.runUntil { shown.isNotEmpty() && paid.isNotEmpty() }
            // The same handler object must reach both onShown and onAdRevenuePaid.
            assertSame(shown.single(), paid.single())
            val ad = paid.single()
            assertEquals("Bigo", ad.network)
            assertEquals(AdType.Interstitial, ad.adType)
            assertEquals("inter", ad.identifier)
            assertEquals(2.5, ad.cpm, 0.0)
            // Revenue is the 2.5 CPM divided by 1000.
            assertEquals(0.0025, (ad as AdContentInfo).revenue, 0.0)
            assertEquals(lifetimeBefore + 0.0025, ad.lifetimeRevenue, 1e-9)
            // Closes the dialog so the test ends with no ad on screen.
            sdk.tapAndCloseAd()
        }
    }
}
