package com.velvovik.adapters.facebook

import com.cleversolutions.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.nativead.showInOwnViews
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/**
 * Each format of Audience Network loads from its stand-in through the configuration's waterfall
 * and shows with its callbacks, the way an app uses it; then the adapter's error mapping.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookAdsTest {

    /**
     * Each Triple is a format, a unit id and a CPM, passed in waterfall order.
     */
    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("Facebook", 9, *units)

    @Before
    fun resetSdk() {
        // Clears an armed failNextLoad so it cannot fail the first load of another test.
        AudienceNetworkAds.reset()
    }

    @Test
    fun interstitialFallsThroughTheWaterfallAndShowsWithCallbacksInOrder() {
        // fb-high takes the armed NO_FILL and the waterfall falls to fb-low. Its CPM of 1.5 is
        // reported as 1.5 / 1000 = 0.0015.
        val config = config(Triple(AdFormat.INTERSTITIAL, "fb-high", 2.5), Triple(AdFormat.INTERSTITIAL, "fb-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            AudienceNetworkAds.failNextLoad(com.facebook.ads.AdError(com.facebook.ads.AdError.NO_FILL_ERROR_CODE, "No fill"))
            sdk.showInterstitial()
            assertEquals(
                listOf("loaded fb-low", "shown", "impression AudienceNetwork fb-low 0.0015", "clicked", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun rewardedVideoShowsAndRewardsTheUser() {
        ScreenAdTestSdk(config(Triple(AdFormat.REWARDED, "fb-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded fb-reward", "shown", "impression AudienceNetwork fb-reward 0.008", "clicked", "reward", "dismissed"),
                sdk.events
            )
        }
    }

    @Test
    fun nativeAdLoadsItsAssetsAndCountsImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.NATIVE, "fb-native", 2.0))).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1).single()
            assertEquals(listOf("Ad headline", "Ad body text", "Learn more", "Advertiser"),
                listOf(ad.headline, ad.body, ad.callToAction, ad.advertiser))

            val cta = sdk.showInOwnViews(ad) { callToActionView!! }.callToActionView!!
            sdk.runUntil { sdk.events.size >= 2 }
            cta.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded fb-native", "impression AudienceNetwork fb-native 0.002", "clicked"), sdk.events)
            // Destroying the ad destroys the network's ad, which is then invalid.
            ad.destroy()
            assertTrue(ad.isExpired)
        }
    }

    @Test
    fun interstitialInvalidatedAfterAnHourIsNotShown() {
        ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "fb-inter", 2.0))).use { sdk ->
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            // The clock moves 61 minutes after the load, past one hour, so the show fails with the
            // EXPIRED code instead of showing.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
            ad.show(sdk.activity)
            sdk.runUntil { sdk.events.size >= 2 }
            assertEquals(listOf("loaded fb-inter", "show failed ${AdError.EXPIRED.code}"), sdk.events)
        }
    }

    @Test
    fun signalsForABidAreTheBidderToken() {
        ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "fb-inter", 2.0))).use { sdk ->
            val signals = CopyOnWriteArrayList<String>()
            // The request is built by hand with the Facebook source id 9 and the configured unit,
            // so signals are collected without running an auction.
            val request = NativeAdRequest(AdFormat.INTERSTITIAL, sdk.managerId)
            request.setSourceId(9)
            request.unitId = "fb-inter"
            // Failures are recorded as text too, so a failed collection shows up as a mismatch
            // rather than a timeout. The list is thread-safe because runUntil reads it while the
            // callback appends.
            request.initAndCollectSignals(object : MediationAdSignalCallback {
                override fun onSignalAdSuccess(signalData: String) {
                    signals += signalData
                }

                override fun onSignalAdFailure(error: AdError) {
                    signals += "failed ${error.code}"
                }
            })
            sdk.runUntil { signals.isNotEmpty() }
            assertEquals(listOf(BidderTokenProvider.getBidderToken(sdk.activity)), signals)
        }
    }

    @Test
    fun loadErrorsMapToSdkErrorCodes() {
        // A network error maps to NO_CONNECTION, and an internal error maps to no specific code,
        // 0.
        val cases = listOf(
            com.facebook.ads.AdError.NO_FILL_ERROR_CODE to AdError.NO_FILL.code,
            com.facebook.ads.AdError.NETWORK_ERROR_CODE to AdError.NO_CONNECTION.code,
            com.facebook.ads.AdError.INTERNAL_ERROR_CODE to 0
        )
        for ((code, expected) in cases) {
            val error = FacebookAdHelper.toAdError(com.facebook.ads.AdError(code, "Failed"))
            assertEquals(expected, error.code)
        }
    }
}
