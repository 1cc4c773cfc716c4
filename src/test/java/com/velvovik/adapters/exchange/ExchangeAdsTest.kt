package com.velvovik.adapters.exchange

import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.velvovik.adapters.exchange.api.rendering.AdRenderer
import com.velvovik.adapters.exchange.bridge.BridgeUtils
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.internal.bidding.bidUnitsConfig
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.nativead.NativeAdTestLoader
import com.velvovik.sdk.nativead.showInOwnViews
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.stubs.BidServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each format of the exchange loads from a bid of the bid server stand-in through the exchange's
 * endpoint unit and shows through the renderer stand-in, the way an app uses it; then the
 * adapter's native parsing, loss code and error mapping.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeAdsTest {

    /**
     * A new server per test instance; tearDown closes it after every test.
     */
    private val bidServer = BidServer()
    /**
     * Trackers in the native markup point at this base, so their hits show up in bidServer.notices
     * by path, such as "/imp1".
     */
    private val notice = bidServer.url.removeSuffix("/bid") + "/notice"

    @After
    fun tearDown() = bidServer.close()

    /** One exchange unit of [format] bidding at the bid server. */
    private fun config(format: AdFormat) = bidUnitsConfig(bidServer, "Exchange", 8, "rtb", Triple(format, "exchange-tag", 1.0))

    @Test
    fun bannerShowsTheMarkupWithOneImpressionAndAClick() {
        ScreenAdTestSdk(config(AdFormat.BANNER)).use { sdk ->
            val view = sdk.bannerOnScreen()
            // Three events are expected before the click: view loaded, impression and view
            // presented.
            sdk.runUntil { sdk.events.size >= 3 }
            view.getChildAt(0).performClick()
            sdk.runUntil { "clicked" in sdk.events }
            // Running 300 ms more gives any repeated impression or click time to arrive, so the
            // exact list below proves there was only one of each.
            sdk.runFor(300)
            assertEquals(
                listOf("view loaded", "impression CASExchange exchange-tag 0.001", "view presented CASExchange 1.0", "clicked"),
                sdk.events
            )
            // The rendered text must carry the imp id of the single bid request and the bid price
            // 0.8. The impression revenue instead comes from the unit's CPM: 1.0 / 1000 = 0.001.
            val imp = JSONObject(bidServer.requests.single()).getJSONArray("imp").getJSONObject(0).getString("id")
            assertEquals("<ad imp=\"$imp\" price=\"0.8\"/>", (view.getChildAt(0) as TextView).text.toString())
        }
    }

    @Test
    fun rewardedVastShowsAndRewardsTheUserAndTheWinNoticeReachesTheServer() {
        // VAST markup makes the rewarded ad a video creative.
        bidServer.adm = "<VAST version=\"4.0\"><Ad><InLine><AdTitle>Video</AdTitle></InLine></Ad></VAST>"
        ScreenAdTestSdk(config(AdFormat.REWARDED)).use { sdk ->
            sdk.showRewarded()
            assertEquals(
                listOf("loaded exchange-tag", "shown", "impression CASExchange exchange-tag 0.001", "clicked", "reward", "dismissed"),
                sdk.events
            )
            // The billing notice follows the impression.
            sdk.runUntil { bidServer.notices.size >= 2 }
            val imp = JSONObject(bidServer.requests.single()).getJSONArray("imp").getJSONObject(0).getString("id")
            // The notices are sorted so the check does not depend on whether bill or win arrives
            // first. Both carry the bid price 0.8.
            assertEquals(listOf("/bill?price=0.8", "/win?price=0.8&imp=$imp"), bidServer.notices.sorted())
        }
    }

    @Test
    fun nativeAdShowsInTheAppsViewsAndFiresItsTrackers() {
        // The native markup has one click tracker, two impression trackers, an icon (image type
        // 1), a main image (type 3), a data asset of type 12 that becomes the call to action, and
        // a video tag.
        bidServer.adm = """{"native": {"link": {"url": "https://advertiser.example/landing", "clicktrackers": ["$notice/click"]},
            "imptrackers": ["$notice/imp1", "$notice/imp2"], "assets": [{"title": {"text": "Exchange title"}},
            {"img": {"url": "https://advertiser.example/icon.png", "type": 1}}, {"img": {"url": "https://advertiser.example/main.png", "type": 3}},
            {"data": {"type": 12, "value": "Install"}}, {"video": {"vasttag": "<VAST><MediaFile width=\"640\" height=\"360\"/></VAST>"}}]}}"""
        ScreenAdTestSdk(config(AdFormat.NATIVE)).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1)[0]
            assertEquals("https://advertiser.example/icon.png", ad.iconUri.toString())
            assertEquals("https://advertiser.example/main.png", ad.mediaImageUri.toString())
            // The lambda picks the call-to-action view as the clickable view.
            val view = sdk.showInOwnViews(ad) { callToActionView!! }
            sdk.runUntil { sdk.events.size >= 2 }
            view.callToActionView!!.performClick()
            // Waiting for at least five notices gives the impression and click trackers time to
            // reach the server after the SDK events.
            sdk.runUntil { "clicked" in sdk.events && bidServer.notices.size >= 5 }
            assertEquals(listOf("loaded exchange-tag", "impression CASExchange exchange-tag 0.001", "clicked"), sdk.events)
            assertEquals(listOf("Exchange title", "Install"), listOf(view.headlineView!!.text.toString(), view.callToActionView!!.text.toString()))
            assertTrue(view.mediaView!!.getChildAt(0) is AdRenderer)
            // The impression trackers fire one after another from the last.
            assertEquals(listOf("/imp2", "/imp1", "/click"), bidServer.notices.filter { it.startsWith("/imp") || it == "/click" })
            // The click opens the link URL as the next started activity.
            assertEquals("https://advertiser.example/landing", shadowOf(sdk.activity.application).nextStartedActivity.dataString)
        }
    }

    @Test
    fun markupThatFailsToRenderSendsTheLossNoticeWithItsCode() {
        // Blank markup wins the auction but cannot render.
        bidServer.adm = " "
        ScreenAdTestSdk(config(AdFormat.INTERSTITIAL)).use { sdk ->
            val ad = CASInterstitial(sdk.activity, sdk.managerId)
            ad.contentCallback = sdk.callback
            ad.load()
            // The win notice goes out as the content loads; the failure to render follows.
            sdk.runUntil { bidServer.notices.size >= 2 }
            val imp = JSONObject(bidServer.requests[0]).getJSONArray("imp").getJSONObject(0).getString("id")
            // The loss notice carries reason 3 with the bid price. Sorting the first two notices
            // makes the check independent of their order.
            assertEquals(listOf("/loss?reason=3&price=0.8", "/win?price=0.8&imp=$imp"), bidServer.notices.take(2).sorted())
        }
    }

    @Test
    fun nativeDataTakesTheFirstAssetsAndMergesWhatIsMissing() {
        // The empty impression tracker and the non-object event tracker are expected to be left
        // out of the parsed lists.
        val data = NativeAdData(JSONObject("""{"imptrackers": ["https://t.example/i1", ""],
            "eventtrackers": [{"event": 1, "url": "https://t.example/e1"}, "not an object"],
            "assets": [{"title": {"text": "First"}, "link": {"url": "https://a.example/1", "fallback": "https://a.example/f",
                "clicktrackers": ["https://t.example/c1"]}},
              {"title": {"text": "Second"}, "link": {"url": "https://a.example/2", "clicktrackers": ["https://t.example/c2"]}},
              {"img": {"url": "https://a.example/icon.png", "type": 1}}, {"img": {"url": "https://a.example/main.png", "w": 1200, "h": 628}},
              {"img": {"url": " ", "type": 3}}, {"data": {"type": 2, "value": "Body"}}, {"data": {"type": 13, "value": "Dropped"}},
              {"video": {"vasttag": "<VAST/>"}}]}"""))
        // Assets are read from the last, so the first of each kind stays; links gather trackers until a click URL is found.
        assertEquals("First", data.title)
        // Reading from the last asset, the second asset's link is met first and already has a URL,
        // so the search stops there. The clickUrl is /2, its missing fallback stays null, and the
        // first asset's c1 tracker is never gathered.
        assertEquals(listOf("https://a.example/2", null), listOf(data.clickUrl, data.fallbackUrl))
        assertEquals(listOf("https://t.example/c2"), data.clickTrackers)
        // The empty impression tracker is dropped, and event tracker e1 is added after the plain
        // i1.
        assertEquals(listOf("https://t.example/i1", "https://t.example/e1"), data.impressionTrackers)
        // The type 1 icon becomes the main image, and the untyped 1200x628 image becomes the
        // alternate with a null type. The type 3 image with a blank URL does not appear in either
        // slot.
        assertEquals(listOf(1, null, 1200, 628), listOf(data.mainImage!!.type, data.altImage!!.type, data.altImage!!.width, data.altImage!!.height))
        // Data values are indexed by their data type, so "Body" of type 2 lands at index 2.
        assertEquals(listOf(null, null, "Body"), data.dataValues.take(3))
        assertEquals("<VAST/>", data.vastTag)

        // The other markup is wrapped in a "native" object, which NativeAdData reads just like the
        // top-level form above.
        val other = NativeAdData(JSONObject("""{"native": {"privacy": "https://a.example/privacy",
            "imptrackers": ["https://t.example/i1", "https://t.example/i2"],
            "assets": [{"title": {"text": "Other"}}, {"data": {"type": 1, "value": "Sponsor"}}]}}"""))
        data.mergeFrom(other)
        // Merging keeps the title that is already set, and fills only what is missing: the privacy
        // URL and data type 1 at index 1.
        assertEquals(listOf("First", "https://a.example/privacy", "Sponsor"), listOf(data.title, data.privacyUrl, data.dataValues[1]))
        // i1 is not added twice; only i2, which is new, is appended after the existing trackers.
        assertEquals(listOf("https://t.example/i1", "https://t.example/e1", "https://t.example/i2"), data.impressionTrackers)
    }

    @Test
    fun lossCodeFillsOnlyAPositiveCodeAndErrorsMapByMessage() {
        val request = NativeAdRequest(AdFormat.BANNER, "rules")
        // The escaped dollar keeps a literal ${AUCTION_LOSS} macro in the URL.
        val url = "https://t.example/loss?reason=\${AUCTION_LOSS}"
        request.setParameter("cas_loss_url", url)
        // A code of 0 is not positive, so the URL keeps its macro unchanged.
        BridgeUtils.setLossUrl(request, 0)
        assertEquals(url, request.getStrParameter("cas_loss_url"))
        BridgeUtils.setLossUrl(request, 3)
        assertEquals("https://t.example/loss?reason=3", request.getStrParameter("cas_loss_url"))

        // Errors are mapped by message text. A null or unknown message gives 0, and "Network
        // Error" and "No internet" both give NO_CONNECTION. The message itself is kept on the
        // error, as the last check shows.
        val codes = listOf(null, "No bids", "Timeout", "Network Error", "No internet", "Bad creative").map { BridgeUtils.toAdError(it).code }
        assertEquals(listOf(0, AdError.NO_FILL.code, AdError.TIMEOUT.code, AdError.NO_CONNECTION.code, AdError.NO_CONNECTION.code, 0), codes)
        assertEquals("Bad creative", BridgeUtils.toAdError("Bad creative").message)
    }
}
