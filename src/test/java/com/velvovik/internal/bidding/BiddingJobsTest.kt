/*
 * Drives the interstitial manager end to end against a local bid server and against Bigo
 * client-side bids. Each test loads through CASInterstitial and runs the looper until a callback
 * event arrives. It then checks the recorded events, the bid request JSON and the win, loss or
 * billing notices. The server and the Bigo notice list are emptied in tearDown, so notice
 * assertions only see the current test.
 */
package com.velvovik.internal.bidding

import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.stubs.BidServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/**
 * Interstitials bid through an OpenRTB endpoint and on the client side beside the waterfall, the
 * way an app loads and shows them; the bid server stand-in answers and records the notices.
 */
@RunWith(RobolectricTestRunner::class)
class BiddingJobsTest {

    /**
     * A fresh server for each test instance. It records each bid request body in requests and each
     * notice path in notices, and bids the current price.
     */
    private val bidServer = BidServer()

    @After
    fun tearDown() {
        bidServer.close()
        // AdBid.notices belongs to the class, not to this instance, so it is emptied here.
        AdBid.notices.clear()
    }

    private fun ScreenAdTestSdk.loadInterstitial(): CASInterstitial {
        val ad = CASInterstitial(activity, managerId)
        ad.contentCallback = callback
        ad.onImpressionListener = impressions
        ad.load()
        // Returns once the first callback event arrives, whether loaded or failed, so callers
        // check that first event.
        runUntil { events.isNotEmpty() }
        return ad
    }

    /**
     * Net "Exchange" makes biddingConfig use network id 8 and the tag exchange-tag.
     */
    private fun config(waterfall: List<Pair<String, Double>> = emptyList(), flags: Int = 0) =
        biddingConfig(bidServer, waterfall, flags = flags, net = "Exchange")

    /**
     * The first impression of the latest bid request, where the tag id, floor and impression id
     * are read.
     */
    private fun lastImp() = JSONObject(bidServer.requests.last()).getJSONArray("imp").getJSONObject(0)

    @Test
    fun endpointBidLoadsThroughItsNetworkAndShows() {
        bidServer.price = 2.5
        ScreenAdTestSdk(config()).use { sdk ->
            val ad = sdk.loadInterstitial()
            val imp = lastImp()
            assertEquals("exchange-tag", imp.getString("tagid"))
            // With no waterfall unit, the floor sent is 0.01.
            assertEquals(0.01, imp.getDouble("bidfloor"), 0.0)
            ad.show(sdk.activity)
            sdk.tapAndCloseAd()
            // The win notice may arrive after the dismissal, so the loop waits for both.
            sdk.runUntil { "dismissed" in sdk.events && bidServer.notices.isNotEmpty() }
            // The impression reports 0.0025, the 2.5 bid as a CPM divided by 1000. The markup and
            // the win notice carry the clearing price of 2.
            assertEquals(
                listOf("loaded exchange-tag", "shown", "impression CASExchange exchange-tag 0.0025", "clicked", "dismissed"),
                sdk.events
            )
            // The markup macros get the clearing price, 80% of the bid when no other price exists.
            val layout = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            // The second child of the dialog's content layout shows the markup, with its macros
            // replaced by the impression id and price 2.
            assertEquals("<ad imp=\"${imp.getString("id")}\" price=\"2\"/>", (layout.getChildAt(1) as TextView).text.toString())
            assertEquals("/win?price=2&imp=${imp.getString("id")}", bidServer.notices.first())
        }
    }

    @Test
    fun auctionBesideTheWaterfallRaisesTheFloorAndPicksTheHigherPrice() {
        bidServer.price = 2.5
        // By CPM floor, inter-high at 3.0 sits above the 2.5 bid and inter-low at 1.0 below it.
        val config = config(listOf("inter-high" to 3.0, "inter-low" to 1.0))
        ScreenAdTestSdk(config).use { sdk ->
            // The waterfall unit above the bid wins, and the bid hears it lost to the waterfall.
            sdk.loadInterstitial().show(sdk.activity)
            sdk.tapAndCloseAd()
            sdk.runUntil { bidServer.notices.isNotEmpty() && "dismissed" in sdk.events }
            // Loss reason 103 with price 3: the bid lost to the 3.0 waterfall unit, and the notice
            // carries that winning price.
            assertEquals(listOf("/loss?reason=103&price=3"), bidServer.notices)
            assertEquals("loaded inter-high", sdk.events.first())

            // With that unit failing, the bid wins; the unit below the bid is never requested.
            sdk.events.clear()
            // Only the next Bigo load fails, so inter-high gives no fill and the 2.5 bid becomes
            // the best ad.
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            sdk.loadInterstitial()
            assertEquals(listOf("loaded exchange-tag"), sdk.events)
            assertEquals(1, sdk.interstitialController().waterfall.units[1].state)
        }
    }

    @Test
    fun winAndBillingNoticesCarryTheSecondPrice() {
        bidServer.price = 2.5
        // Format flag 8 runs the waterfall at once, so its unit is the runner-up of the bid.
        ScreenAdTestSdk(config(listOf("inter" to 1.2), flags = 8)).use { sdk ->
            sdk.loadInterstitial()
            assertEquals(listOf("loaded exchange-tag"), sdk.events)
            val imp = lastImp().getString("id")
            sdk.runUntil { bidServer.notices.isNotEmpty() }
            // The win price is 1.2, the runner-up unit's floor, not 80% of the 2.5 bid.
            assertEquals(listOf("/win?price=1.2&imp=$imp"), bidServer.notices)
        }
    }

    @Test
    fun cachedBidExpiresAfterFiveMinutesWithLossNotice() {
        // A load with no bid builds the controller; the next bid is asked for directly.
        bidServer.price = 0.0
        ScreenAdTestSdk(config()).use { sdk ->
            sdk.loadInterstitial()
            bidServer.price = 2.0
            // The single bidding unit is the exchange endpoint unit; requestBid asks it for a bid
            // under auction id auction-1, outside any ad load.
            val unit = sdk.interstitialController().bidding.units.single() as EndpointBidAd
            val request = MainAdapterRegistry.createRequest(AdFormat.INTERSTITIAL, sdk.managerId)
            unit.requestBid(request, "auction-1", 0.0)
            sdk.runUntil { unit.isAdCached() }
            val lifetime = unit.expireTimeMillis - System.currentTimeMillis()
            // The bid lives five minutes, 300 000 ms. The lower bound leaves room for the time the
            // request and the run loop took.
            assertTrue("$lifetime", lifetime in 290_000..300_000)

            // With the expiry in the past the cache check fails, and a loss notice with reason 2
            // and price 0 follows.
            unit.expireTimeMillis = System.currentTimeMillis() - 1
            assertFalse(unit.isAdCached())
            sdk.runUntil { bidServer.notices.isNotEmpty() }
            assertEquals(listOf("/loss?reason=2&price=0"), bidServer.notices)
        }
    }

    @Test
    fun bidRequestCarriesThePrivacySignals() {
        ScreenAdTestSdk(config()).use { sdk ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(sdk.activity.application)
            val keys = listOf("IABTCF_gdprApplies", "IABUSPrivacy_String", "IABGPP_HDR_GppString", "IABGPP_GppSID")
            // The finally block removes the IAB keys and resets the age and advertising id, which
            // live in shared services and would otherwise reach later tests.
            try {
                prefs.edit().putInt(keys[0], 1).putString(keys[1], "1YNN")
                    .putString(keys[2], "DBABMA~CPXxRfAPXxRfAAfKABENB").putString(keys[3], "2_7").commit()
                // Age 12 makes coppa 1 and keeps ifa out of the device object, as checked below.
                CAS.targetingOptions.age = 12
                AppServices.deviceInfo.advertisingId = "ad-id"
                sdk.loadInterstitial()
                val request = JSONObject(bidServer.requests.single())
                val regs = request.getJSONObject("regs")
                assertEquals(1, regs.getInt("coppa"))
                assertEquals(1, regs.getInt("gdpr"))
                assertEquals("1YNN", regs.getString("us_privacy"))
                assertEquals("DBABMA~CPXxRfAPXxRfAAfKABENB", regs.getString("gpp"))
                // The GPP section string 2_7 is split on its underscore into [2,7].
                assertEquals("[2,7]", regs.getJSONArray("gpp_sid").toString())
                // The ext object repeats gdpr and us_privacy.
                assertEquals("{\"gdpr\":1,\"us_privacy\":\"1YNN\"}", regs.getJSONObject("ext").toString())
                // An under-age user keeps the advertising id out of the request.
                assertFalse(request.getJSONObject("device").has("ifa"))
            } finally {
                prefs.edit().apply { keys.forEach { remove(it) } }.commit()
                CAS.targetingOptions.age = 0
                AppServices.deviceInfo.advertisingId = null
            }
        }
    }

    @Test
    fun bigoBidsOnTheClientSideAndItsCachedBidIsReused() {
        // endpoint = false leaves the Bigo client bid unit as the only bidder, with inter-high at
        // 3.0 in the waterfall.
        val config = biddingConfig(bidServer, listOf("inter-high" to 3.0), endpoint = false, clientBid = "bigo-bid")
        ScreenAdTestSdk(config).use { sdk ->
            BigoAdSdk.setSlotBid("bigo-bid", 2.0)
            // The waterfall wins; the fresh bid is kept without a loss notice.
            sdk.loadInterstitial().show(sdk.activity)
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }
            assertEquals("loaded inter-high", sdk.events.first())
            // The losing Bigo bid gets no notice at all, so it stays usable for the next load.
            assertEquals(emptyList<String>(), AdBid.notices)

            // The next load reuses the cached bid of 2.0, not a new one, and wins at 80% of it.
            sdk.events.clear()
            // The new slot bid of 1.5 is ignored because the cached 2.0 bid is used.
            BigoAdSdk.setSlotBid("bigo-bid", 1.5)
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            sdk.loadInterstitial().show(sdk.activity)
            sdk.tapAndCloseAd()
            sdk.runUntil { "dismissed" in sdk.events }
            // Impression 0.002 is the cached 2.0 bid divided by 1000, and the win notice starts
            // with 1.6, which is 80% of 2.0.
            assertEquals(listOf("loaded bigo-bid", "shown", "impression Bigo bigo-bid 0.002"), sdk.events.take(3))
            assertTrue(AdBid.notices.toString(), AdBid.notices.single().startsWith("win 1.6 "))
        }
    }
}
