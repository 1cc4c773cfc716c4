/*
 * Robolectric tests of interstitial, app-open and rewarded ads against BigoAdSdk, driven through
 * ScreenAdTestSdk, whose events list records each callback as text such as "loaded inter" or "show
 * failed 12". A test builds its configuration with bigoConfig and creates the ad for sdk.activity
 * and sdk.managerId. It then loads, shows and closes with tapAndCloseAd, waiting with runUntil
 * after each step. BigoAdSdk.failNextLoad and closeNextEarly steer the next network call. A close
 * blocks further screen ads for a while, so tests that show again reset
 * AppServices.appReturnHandler.showBlockedUntil.
 */
package com.velvovik.internal.content.screen

import android.os.SystemClock
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/**
 * The rules the fullscreen formats rest on: the show checks, the rewarded-to-interstitial
 * fallback, load retries with backoff, and expiry.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenAdRulesTest {

    /**
     * Passed to BigoAdSdk.failNextLoad so that the next Bigo load fails for lack of fill.
     */
    private val noFill = AdError(AdError.ERROR_CODE_NO_FILL, "No fill")

    /**
     * Three failures in turn: nothing loaded gives code 1, another ad on screen gives 12, and a
     * minimum interval that has not yet passed gives 11.
     */
    @Test
    fun showFailsWithNothingLoadedOverAnotherAdAndWithinTheInterval() {
        val config = bigoConfig(Triple(AdFormat.INTERSTITIAL, "inter", 2.5), Triple(AdFormat.APP_OPEN, "app-open", 3.0))
        ScreenAdTestSdk(config).use { sdk ->
            val interstitial = CASInterstitial(sdk.activity, sdk.managerId)
            val appOpen = CASAppOpen(sdk.activity, sdk.managerId)
            interstitial.contentCallback = sdk.callback
            appOpen.contentCallback = sdk.callback
            // Code 1: nothing loaded.
            interstitial.show(sdk.activity)
            sdk.runUntil { sdk.events.size == 1 }

            interstitial.load()
            appOpen.load(null)
            sdk.runUntil { sdk.events.count { it.startsWith("loaded") } == 2 }
            interstitial.show(sdk.activity)
            sdk.runUntil { "shown" in sdk.events }
            // Code 12: another ad is on screen.
            appOpen.show(sdk.activity)
            // Five events by now: failure 1, two loads, shown, and failure 12.
            sdk.runUntil { sdk.events.size == 5 }
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }

            // Code 11: the interstitial's minimum interval since the last close has not passed
            // (the 10 seconds in which no screen ad shows after a close are skipped here).
            AppServices.appReturnHandler.showBlockedUntil = 0L
            // The close happened moments ago, so a minimum interval of 60 cannot have passed.
            interstitial.minInterval = 60
            interstitial.show(sdk.activity)
            sdk.runUntil { sdk.events.last().startsWith("show failed") }
            assertEquals(
                listOf("show failed 1", "show failed 12", "show failed 11"),
                sdk.events.filter { it.startsWith("show failed") }
            )
        }
    }

    /**
     * When the rewarded load finds no fill, an interstitial fills in. The app sees "loaded inter"
     * and no failure, and the reward still arrives as that interstitial closes.
     */
    @Test
    fun rewardedFallsBackToAnInterstitialThatRewardsOnClose() {
        val config = bigoConfig(Triple(AdFormat.REWARDED, "reward", 8.0), Triple(AdFormat.INTERSTITIAL, "inter", 2.5))
        ScreenAdTestSdk(config).use { sdk ->
            val ad = CASRewarded(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            // Only the rewarded unit's load fails; the interstitial then loads, and that load is
            // the one reported.
            BigoAdSdk.failNextLoad(noFill)
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            ad.show(sdk.activity, sdk.rewards)
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }
            assertEquals(listOf("loaded inter", "shown", "clicked", "reward", "dismissed"), sdk.events)

            // Without the extra fill the rewarded failure reaches the app.
            sdk.events.clear()
            // With the extra fill turned off, the no-fill failure reaches the app as code 3.
            ad.isExtraFillInterstitialAdEnabled = false
            BigoAdSdk.failNextLoad(noFill)
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("load failed 3"), sdk.events)
        }
    }

    /**
     * Two rounds on one ad: a full view, then one closed early. Events are cleared each round, so
     * the final list holds only the early close, which has no reward.
     */
    @Test
    fun rewardedClosedEarlyEarnsNoRewardAfterAnEarnedOne() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.REWARDED, "reward", 8.0))).use { sdk ->
            val ad = CASRewarded(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            for (early in listOf(false, true)) {
                if (early) BigoAdSdk.closeNextEarly()
                // The previous round's close blocks shows; resetting this lets the next show go
                // ahead.
                AppServices.appReturnHandler.showBlockedUntil = 0L
                sdk.events.clear()
                ad.load()
                sdk.runUntil { sdk.events.isNotEmpty() }
                ad.show(sdk.activity, sdk.rewards)
                sdk.tapAndCloseAd()
                sdk.runUntil { "dismissed" in sdk.events }
            }
            assertEquals(listOf("loaded reward", "shown", "clicked", "dismissed"), sdk.events)
        }
    }

    @Test
    fun failedAutoLoadRetriesAfterGrowingDelays() {
        // No units: every load of the interstitial ends in no fill.
        ScreenAdTestSdk(bigoConfig(params = """{"reload_delay_sec": 1}"""), AdType.Interstitial.toFlag()).use { sdk ->
            val failures = CopyOnWriteArrayList<Long>()
            @Suppress("UNCHECKED_CAST")
            (sdk.manager.getOnAdLoadEvent() as CASEvent<AdLoadCallback>).add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {}

                override fun onAdFailedToLoad(type: AdType, error: String?) {
                    failures += SystemClock.uptimeMillis()
                }
            })
            // Allows up to 20 s of runtime for four failures, which gives three retry gaps.
            sdk.runUntil(20_000) { failures.size == 4 }
            val delays = failures.zipWithNext { a, b -> b - a }
            // reload_delay_sec times the number of the retry: 1 s, 2 s, 3 s (plus the time a load
            // takes).
            delays.forEachIndexed { i, delay -> assertTrue("$delays", delay in 1000L * (i + 1) - 100 until 1000L * (i + 1) + 900) }
        }
    }

    /**
     * Uses InterstitialAdUnit directly, with its callback set on the request itself.
     */
    @Test
    fun expiredAdIsNotReadyAndLoadsAgain() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.INTERSTITIAL, "inter", 2.5))).use { sdk ->
            val unit = InterstitialAdUnit(sdk.activity, sdk.managerId)
            val loaded = CopyOnWriteArrayList<AdContentInfo>()
            (unit.adRequest as ScreenAdRequest).screenCallback = object : ScreenAdContentCallback() {
                override fun onAdLoaded(ad: AdContentInfo) {
                    loaded += ad
                }

                override fun onAdFailedToLoad(format: AdFormat, error: com.cleversolutions.ads.AdError) {
                    sdk.events += "load failed ${error.code}"
                }
            }
            // Loads by hand; auto load is turned on only further down.
            unit.startLoad(null, 0)
            sdk.runUntil { loaded.size == 1 }
            val first = unit.currentAd
            // A load while an unexpired ad is ready reports that ad again.
            unit.startLoad(null, 0)
            sdk.runUntil { loaded.size == 2 }
            assertSame(first, unit.currentAd)

            // The Bigo ad lives one hour; after that it is not ready and a load fetches a new one.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
            assertFalse(unit.isReadyToShow)
            unit.startLoad(null, 0)
            sdk.runUntil { loaded.size == 3 }
            assertNotSame(first, unit.currentAd)
            assertTrue(unit.isReadyToShow)

            // Expired as reported by the network: without auto load the app hears code 4, with auto
            // load a new ad loads.
            unit.onAdExpired(unit.currentAd!!)
            sdk.runUntil { sdk.events.isNotEmpty() }
            assertEquals(listOf("load failed 4"), sdk.events)
            assertNull(unit.currentAd)
            // Turning auto load on starts a load by itself, with no startLoad call.
            unit.setAutoloadEnabled(true)
            sdk.runUntil { loaded.size == 4 }
            val second = unit.currentAd
            unit.onAdExpired(second!!)
            // With auto load on, an expiry brings a fresh ad instead of code 4.
            sdk.runUntil { loaded.size == 5 }
            assertNotSame(second, unit.currentAd)
        }
    }
}
