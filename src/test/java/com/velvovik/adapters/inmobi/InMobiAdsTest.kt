package com.velvovik.adapters.inmobi

import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import com.velvovik.internal.bidding.BidRequestBuilder
import com.velvovik.internal.bidding.bidUnitsConfig
import com.velvovik.internal.bidding.showEndpointBid
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.nativead.showInOwnViews
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import com.velvovik.stubs.BidServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The InMobi native ad, and a banner and a native ad that bid, load from its stand-in through the
 * configuration and show with their callbacks, the way an app uses them; the other banner loads
 * are made through the adapter. Then the adapter's rules.
 */
@RunWith(RobolectricTestRunner::class)
class InMobiAdsTest {

    /**
     * Each Triple is a format, a placement id and a CPM, passed in waterfall order under source id
     * 10.
     */
    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("InMobi", 10, *units)

    @Before
    fun resetSdk() {
        // Clears an armed failNextLoad so it cannot fail another test's first load.
        InMobiSdk.reset()
    }

    /**
     * Loads a banner of the InMobi unit straight through the adapter with [request] (the request
     * CASBannerView or a bidding unit would make); the first loaded ad.
     */
    private fun loadBanner(
        sdk: ScreenAdTestSdk,
        request: BannerAdRequest = BannerAdRequest(AdFormat.BANNER, sdk.managerId),
        bidResponse: String? = null,
        load: (BannerAdRequest, MediationAdLoadCallback) -> Unit = { r, callback -> r.initAndLoadAd(callback) }
    ): MediationAd {
        // The configuration loads as the SDK's own loaders would load it.
        val main = MainAdapterRegistry.getOrCreateAdapter(sdk.managerId)
        // The adapter registry's configuration must be initialized and ready before a request can
        // reach the InMobi adapter, so the helper waits for it.
        main.config.initWithCasId(sdk.managerId, null)?.initialize()
        sdk.runUntil { main.isInitialized() }
        // Source 10, placement 1001 and floor 2.0 match the unit that the tests configure. A
        // bidResponse of null loads without bid markup.
        request.setSourceId(10)
        request.unitId = "1001"
        request.floor = 2.0
        request.bidResponse = bidResponse
        var loaded: MediationAd? = null
        // A failure is recorded in sdk.events; only a success sets loaded.
        load(request, object : MediationAdLoadCallback {
            override fun getLogTag() = "test"
            override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}
            override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                sdk.events += "load failed ${error.code}"
            }

            override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
                loaded = ad
            }
        })
        // The helper returns only once an ad has loaded.
        sdk.runUntil { loaded != null }
        return loaded!!
    }

    @Test
    fun bannerLoadsAndShowsItsViewWithImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "1001", 2.0))).use { sdk ->
            val ad = loadBanner(sdk) as MediationBannerAd
            // The listener records only impressions and clicks; every other callback is ignored.
            val listener = object : MediationAdListener {
                override val contextService get() = AppServices.contextService
                override fun getLogTag() = "test"
                override fun onAdShowed(ad: MediationAd) {}
                override fun onAdImpression(ad: MediationAd) {
                    sdk.events += "impression"
                }

                override fun onAdClicked(ad: MediationAd) {
                    sdk.events += "clicked"
                }

                override fun onAdDismissed(ad: MediationAd) {}
                override fun onUserEarnedReward(ad: MediationAd) {}
                override fun onAdExpired(ad: MediationAd) {}
                override fun onAdFailedToShow(ad: MediationAd, error: AdError) {}
                override fun requireUIContext(ad: MediationAd) = sdk.activity
            }
            ad.listener = listener
            val request = BannerAdRequest(AdFormat.BANNER, sdk.managerId)
            // createView builds the banner view, and the helper findBanner locates the
            // InMobiBanner inside it.
            sdk.activity.setContentView(ad.createView(request, listener))
            sdk.runUntil { "impression" in sdk.events }
            val banner = findBanner(sdk.activity.findViewById(android.R.id.content))!!
            banner.getChildAt(0).performClick()
            assertEquals(listOf("impression", "clicked"), sdk.events)
            // Without a price from InMobi the ad is valued at the floor.
            assertEquals(listOf(2.0, 2), listOf(ad.costPerMille, ad.revenuePrecision))
        }
    }

    @Test
    fun bannerFromBidMarkupIsPricedByTheBid() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "1001", 2.0))).use { sdk ->
            val ad = loadBanner(sdk, bidResponse = "3.5")
            // A bid response of "3.5" prices the ad at 3.5 with precision 1, unlike the floor
            // price, which has precision 2.
            assertEquals(listOf(3.5, 1), listOf(ad.costPerMille, ad.revenuePrecision))
        }
    }

    @Test
    fun bannerClientBidIsPreloadedAndRenderedWhenItWins() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "1001", 2.0))).use { sdk ->
            // The bid answers the auction without a rendered ad; without an InMobi price it bids the floor.
            val bid = loadBanner(sdk, BidRequestBuilder(AdFormat.BANNER, sdk.managerId))
            // A BidRequestBuilder request makes the adapter return a bid, not a loaded ad.
            assertTrue(bid is MediationAdBid)
            assertEquals(listOf(2.0, 2), listOf(bid.costPerMille, bid.revenuePrecision))
            // Winning the bid at 2.5 loads the content through the bid with the same load
            // callback, and the result is the InMobi banner bridge.
            val ad = loadBanner(sdk) { request, callback ->
                request.setLoadCallback(callback)
                (bid as MediationAdBid).loadAdContent(request, 2.5, 33)
            }
            assertTrue(ad is InMobiBannerBridge)
        }
    }

    @Test
    fun bannerBidThroughTheEndpointShowsItsAdOnceInTheView() {
        // showEndpointBid runs the block on the harness for an InMobi unit that bids through the
        // endpoint.
        showEndpointBid("InMobi", 10, "sbid", Triple(AdFormat.BANNER, "1001", 1.0)) {
            // The banner reports its impression while the view attaches; the app hears it once.
            bannerOnScreen()
            runUntil { events.size >= 3 }
            // Running 200 ms more gives a repeated impression time to arrive, so the exact list
            // proves the app hears it once. The won price of 2.5 is reported as 0.0025.
            runFor(200)
            assertEquals(listOf("view loaded", "impression InMobi 1001 0.0025", "view presented InMobi 2.5"), events)
        }
    }

    @Test
    fun nativeBidThroughTheEndpointLoadsTheWonMarkup() {
        BidServer().use { server ->
            ScreenAdTestSdk(bidUnitsConfig(server, "InMobi", 10, "sbid", Triple(AdFormat.NATIVE, "2001", 1.0))).use { sdk ->
                NativeAdTestLoader(sdk).loader.load()
                sdk.runUntil { sdk.events.isNotEmpty() }
                assertEquals(listOf("loaded 2001"), sdk.events)
                // The bid request sent to the server names placement 2001 as its tagid.
                assertEquals("2001", JSONObject(server.requests.single()).getJSONArray("imp").getJSONObject(0).getString("tagid"))
            }
        }
    }

    @Test
    fun nativeAdFallsThroughTheWaterfallAndCountsImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.NATIVE, "2001", 2.0), Triple(AdFormat.NATIVE, "2002", 1.0))).use { sdk ->
            // The first unit has no fill, so the next unit of the waterfall serves the ad.
            InMobiSdk.failNextLoad(InMobiAdRequestStatus(StatusCode.NO_FILL, "No fill"))
            // Unit 2002 serves after 2001 fails, and its CPM of 1.0 is reported as 0.001.
            val ad = NativeAdTestLoader(sdk).loadAds(1).single()
            assertEquals(listOf("Ad title", "Ad description", "Install", "Advertiser", 4.5),
                listOf(ad.headline, ad.body, ad.callToAction, ad.advertiser, ad.starRating))

            val cta = sdk.showInOwnViews(ad) { callToActionView!! }.callToActionView!!
            sdk.runUntil { sdk.events.size >= 2 }
            cta.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded 2002", "impression InMobi 2002 0.001", "clicked"), sdk.events)
        }
    }

    @Test
    fun placementIdThatIsNotANumberFailsTheLoadAsInvalidConfiguration() {
        ScreenAdTestSdk(config(Triple(AdFormat.NATIVE, "not-a-number", 2.0))).use { sdk ->
            NativeAdTestLoader(sdk).loader.load()
            sdk.runUntil { sdk.events.isNotEmpty() }
            // A placement id that does not parse as a number is expected to fail the load with
            // code 10.
            assertEquals(listOf("load failed 10"), sdk.events)
        }
    }

    @Test
    fun loadStatusesMapToSdkErrorCodes() {
        // No fill, an unreachable network and a timeout map to their SDK codes; an internal error
        // maps to 0.
        val cases = listOf(
            StatusCode.NO_FILL to AdError.NO_FILL.code,
            StatusCode.NETWORK_UNREACHABLE to AdError.NO_CONNECTION.code,
            StatusCode.REQUEST_TIMED_OUT to AdError.TIMEOUT.code,
            StatusCode.INTERNAL_ERROR to 0
        )
        for ((status, expected) in cases) {
            assertEquals(expected, InMobiHelper.toAdError(InMobiAdRequestStatus(status, "Failed")).code)
        }
    }

    /**
     * Searches depth-first through nested groups and returns the first InMobiBanner found, or null
     * when there is none.
     */
    private fun findBanner(group: ViewGroup): InMobiBanner? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is InMobiBanner) return child
            if (child is ViewGroup) findBanner(child)?.let { return it }
        }
        return null
    }
}
