/*
 * Checks single auction rules, each on its own interstitial manager. Every load clears the event
 * list, loads once and returns its sole event. Between loads the bid server's price, currency or
 * markup is changed, and the requests and notices it records show the floors and loss reasons the
 * SDK sent.
 */
package com.velvovik.internal.bidding

import android.preference.PreferenceManager
import com.cleversolutions.ads.AdError
import com.velvovik.adapters.yangoads.YangoAdsAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.stubs.BidServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the auction rests on: winner choice, floors, invalid bids, penalty and the privacy
 * fields a bid request leaves out.
 */
@RunWith(RobolectricTestRunner::class)
class BiddingRulesTest {

    private val bidServer = BidServer()

    @After
    fun tearDown() {
        bidServer.close()
        // YangoAdsAdapter.markups belongs to the class, so it is emptied for the next test.
        YangoAdsAdapter.markups.clear()
    }

    private fun ScreenAdTestSdk.load(): String {
        events.clear()
        val ad = CASInterstitial(activity, managerId)
        ad.contentCallback = callback
        ad.load()
        runUntil { events.isNotEmpty() }
        // single() fails the test if a load reports anything other than exactly one event.
        return events.single()
    }

    private fun request(index: Int) = JSONObject(bidServer.requests[index])

    @Test
    fun tieGoesToTheBidAndACachedWaterfallAdRaisesTheNextBidFloor() {
        bidServer.price = 2.5
        // The 2.5 bid equals the 2.5 waterfall floor, and the bid wins the tie.
        ScreenAdTestSdk(biddingConfig(bidServer, listOf("inter" to 2.5))).use { sdk ->
            assertEquals("loaded yango-tag", sdk.load())
            // The waterfall ad that lost stays cached: its price is the floor of the next bid,
            // and it serves when no bid comes.
            bidServer.price = 0.0
            assertEquals("loaded inter", sdk.load())
            // The second request's floor is 2.5, the price of the waterfall ad still cached.
            assertEquals(2.5, request(1).getJSONArray("imp").getJSONObject(0).getDouble("bidfloor"), 0.0)
        }
    }

    @Test
    fun invalidBidsFailWithTheirLossReason() {
        bidServer.price = 2.5
        // A bid in EUR is rejected with loss reason 10, and the load fails with code 0.
        bidServer.currency = "EUR"
        ScreenAdTestSdk(biddingConfig(bidServer)).use { sdk ->
            assertEquals("load failed 0", sdk.load())
            bidServer.currency = "USD"
            bidServer.adm = ""
            // An empty markup is rejected with loss reason 7.
            assertEquals("load failed 0", sdk.load())
            sdk.runUntil { bidServer.notices.size == 2 }
            // Both loss notices carry price 0.
            assertEquals(listOf("/loss?reason=10&price=0", "/loss?reason=7&price=0"), bidServer.notices)
        }
    }

    @Test
    fun biddingOnlyRequestSkipsTheWaterfall() {
        // With no bid, the 3.0 waterfall unit loads and builds the controller used below.
        bidServer.price = 0.0
        ScreenAdTestSdk(biddingConfig(bidServer, listOf("inter" to 3.0))).use { sdk ->
            assertEquals("loaded inter", sdk.load())
            bidServer.price = 1.0
            val controller = sdk.interstitialController()
            val request = MainAdapterRegistry.createRequest(AdFormat.INTERSTITIAL, sdk.managerId)
            val loaded = ArrayList<MediationAd>()
            val callback = object : MediationAdLoadCallback {
                override fun getLogTag() = "Test"
                override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}
                override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {}
                override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
                    loaded += ad
                }
            }
            request.setLoadCallback(callback)
            // The bid-only parameter makes the controller run only its bidding side, so the 1.0
            // bid from the single bidding unit is the ad delivered.
            request.setParameter("cas_mediation_bid_only", true)
            controller.loadAd(request)
            sdk.runUntil { loaded.isNotEmpty() }
            assertSame(controller.bidding.units.single(), loaded.single())
            assertEquals(1, controller.waterfall.units.single().state)
        }
    }

    @Test
    fun penaltyOfAFailedNetworkSkipsBidUnitsForBidPenaltySec() {
        for (penalty in listOf(0, 60)) {
            // The penalty setting is appended to the adapter entry of network 15, the YangoAds
            // default of biddingConfig.
            val config = biddingConfig(bidServer, endpointSettings = """, "bid_penalty_sec": $penalty""")
            ScreenAdTestSdk(config).use { sdk ->
                sdk.load()
                val controller = sdk.interstitialController()
                // Network 15 is the YangoAds bidding unit, so penalizing it hits the only bidding
                // unit. With 0 seconds it is not skipped; with 60 it is.
                controller.penalizeUnits(controller.bidding, 15, AdError(2, "No connection"))
                assertEquals(penalty > 0, controller.bidding.units.single().isSkipped)
            }
        }
    }

    @Test
    fun privacyFieldsAreLeftOutWhileNoRegulationApplies() {
        ScreenAdTestSdk(biddingConfig(bidServer)).use { sdk ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(sdk.activity.application)
            try {
                // A US privacy string without notice ("-") does not apply.
                prefs.edit().putString("IABUSPrivacy_String", "1---").commit()
                // No age is set, so the advertising id may be sent.
                AppServices.deviceInfo.advertisingId = "ad-id"
                sdk.load()
                val request = request(0)
                // GDPR does not apply and the US string has no notice, so regs holds only gdpr 0
                // and its ext copy, with no coppa or us_privacy.
                assertEquals("{\"gdpr\":0,\"ext\":{\"gdpr\":0}}", request.getJSONObject("regs").toString())
                assertEquals("ad-id", request.getJSONObject("device").getString("ifa"))
            } finally {
                prefs.edit().remove("IABUSPrivacy_String").commit()
                AppServices.deviceInfo.advertisingId = null
            }
        }
    }
}
