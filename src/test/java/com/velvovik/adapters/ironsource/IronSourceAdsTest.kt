/*
 * Runs IronSource's demand-only, LevelPlay Core and bid paths through ScreenAdTestSdk and checks
 * the ordered event log each one produces, then calls IronSourceAdMapper, CoreAdLoader and
 * RewardedAdWrapper directly to pin their rules. Each test builds a JSON configuration, with
 * networkConfig for plain units or coreConfig for a Core unit ahead of Bigo units. It opens the
 * SDK inside use so the SDK is closed afterwards, and waits with runUntil for callbacks that
 * arrive asynchronously. LevelPlay's state is reset before every test, so a failNextLoad or custom
 * network set in one test does not reach the next.
 */
package com.velvovik.adapters.ironsource

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CASBannerView
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.velvovik.adapters.ironsource.core.CoreAdLoader
import com.velvovik.adapters.ironsource.core.RewardedAdWrapper
import com.velvovik.adapters.ironsource.demand.IronSourceBannerAd
import com.velvovik.adapters.ironsource.demand.IronSourceInterstitialAd
import com.velvovik.adapters.ironsource.demand.IronSourceRewardedAd
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.banner.BannerAdsTest.Companion.bannerOnScreen
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.networkConfig
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * IronSource's formats load from its stand-in and show with their callbacks, the way an app uses
 * them: demand-only instances through the waterfall, Core units through LevelPlay (also with this
 * SDK as LevelPlay's custom network), bids at the adapter level. Then the adapter's rules.
 */
@RunWith(RobolectricTestRunner::class)
class IronSourceAdsTest {

    @Before
    fun resetSdk() {
        // Clears any failure or custom network queued on LevelPlay by an earlier test, since the
        // tests here depend on a known starting state.
        LevelPlay.reset()
    }

    /**
     * Every plain unit is registered under the network name IronSource with source id 14; each
     * Triple gives a format, a unit label and its CPM.
     */
    private fun config(vararg units: Triple<AdFormat, String, Double>) = networkConfig("IronSource", 14, *units)

    /** A Core IronSource unit of [format] (LevelPlay's unit [unitId]) and Bigo units (id, floor) for the SDK's own waterfall. */
    private fun coreConfig(format: AdFormat, unitId: String, vararg bigo: Pair<String, Double>): String {
        // Builds one unit entry, with the unit id nested as an escaped JSON string under the key
        // named by the format's field plus "_id".
        val unit = { net: String, id: Int, label: String, unitId: String ->
            """{"net": "$net", "id": $id, "label": "$label", "settings": "{\"${format.field}_id\": \"$unitId\"}"}"""
        }
        // The Core unit always comes first, followed by one Bigo unit per pair, labelled and
        // identified by the pair's first value.
        val units = listOf(unit("IronSource", 14, "Core", unitId)) + bigo.map { unit("Bigo", 19, it.first, it.first) }
        // Yields one slot for each format value from 0 to INLINE_BANNER; only the tested format's
        // slot holds a list, and every other slot is null. For two Bigo units at 2.5 and 1.2, the
        // weights slot is [1, 0, 0] and the cpm slot is [0, 2.5, 1.2].
        val table = { first: String, rest: List<Any> ->
            (0..AdFormat.INLINE_BANNER.value).joinToString(", ", "[", "]") {
                if (it == format.value) (listOf(first) + rest).joinToString(", ", "[", "]") else "null"
            }
        }
        // The Core unit's CPM is 0, so any revenue the Core tests expect does not come from this
        // configuration.
        return """{"units": [${units.joinToString()}], "weights": ${table("1", bigo.map { 0 })},
            "cpm": ${table("0", bigo.map { it.second })},
            "adapters": [{"id": 14, "appid": "test-app"}, {"id": 19, "appid": "test-app"}]}"""
    }

    /** A listener of LevelPlay's custom network adapter that records each event. */
    private fun adapterListener(events: MutableList<String>) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdapterAdListener::class.java)) { _, method, args ->
            events += (listOf(method.name) + args.orEmpty().drop(1)).joinToString(" ")
            // Each event is recorded as the method name followed by every argument after the
            // first, so a failure reads, for example, "onAdLoadFailed 0 Invalid state". Returning
            // null serves for listener methods that have no result.
            null
        } as AdapterAdListener

    /** Starts the manager's configuration, as the SDK's own loaders would. */
    private fun startMain(sdk: ScreenAdTestSdk) {
        // Tests that build requests or drive CoreAdLoader by hand bypass the SDK's loaders, so the
        // manager's adapter has to be configured here first.
        val main = MainAdapterRegistry.getOrCreateAdapter(sdk.managerId)
        // initWithCasId may return null, in which case initialize is skipped and the wait below
        // decides whether the test can go on.
        main.config.initWithCasId(sdk.managerId, null)?.initialize()
        sdk.runUntil { main.isInitialized() }
    }

    /**
     * Puts a banner view on screen, waits for its impression, then clicks the "Banner ad" text
     * found inside the view. The event log is therefore complete by the time this returns.
     */
    private fun loadBanner(sdk: ScreenAdTestSdk): CASBannerView {
        val view = sdk.bannerOnScreen()
        sdk.runUntil { sdk.events.any { it.startsWith("impression") } }
        findText(view, "Banner ad")!!.performClick()
        sdk.runUntil { "clicked" in sdk.events }
        return view
    }

    @Test
    fun demandOnlyInterstitialFallsThroughTheWaterfallAndShows() {
        // Units are given in descending CPM, 2.5 then 1.5, so the single queued failure is
        // expected to hit is-high and leave is-low to load.
        val config = config(Triple(AdFormat.INTERSTITIAL, "is-high", 2.5), Triple(AdFormat.INTERSTITIAL, "is-low", 1.5))
        ScreenAdTestSdk(config).use { sdk ->
            LevelPlay.failNextLoad(IronSourceError(509, "No ads to show"))
            sdk.showInterstitial()
            // The impression value is the unit's CPM divided by 1000: 1.5 gives 0.0015.
            assertEquals(listOf("loaded is-low", "shown", "impression IronSource is-low 0.0015", "clicked", "dismissed"), sdk.events)
        }
    }

    @Test
    fun demandOnlyRewardedShowsAndRewards() {
        ScreenAdTestSdk(config(Triple(AdFormat.REWARDED, "is-reward", 8.0))).use { sdk ->
            sdk.showRewarded()
            // The reward event is expected between the click and the dismissal.
            assertEquals(listOf("loaded is-reward", "shown", "impression IronSource is-reward 0.008", "clicked", "reward", "dismissed"), sdk.events)
        }
    }

    @Test
    fun demandOnlyBannerShowsWithImpressionAndClick() {
        ScreenAdTestSdk(config(Triple(AdFormat.BANNER, "is-banner", 2.0))).use { sdk ->
            loadBanner(sdk)
            // The presented callback carries the CPM of 2.0, while the impression carries 2.0 /
            // 1000 = 0.002.
            assertEquals(listOf("view loaded", "impression IronSource is-banner 0.002", "view presented IronSource 2.0", "clicked"), sdk.events)
        }
    }

    @Test
    fun levelPlayInterstitialOfACoreUnitShowsAndReportsItsRevenue() {
        ScreenAdTestSdk(coreConfig(AdFormat.INTERSTITIAL, "lp-inter")).use { sdk ->
            sdk.showInterstitial()
            // The Core unit is configured at CPM 0, yet 0.001 is expected.
            assertEquals(listOf("loaded lp-inter", "shown", "impression IronSource lp-inter 0.001", "clicked", "dismissed"), sdk.events)
        }
    }

    @Test
    fun levelPlayRewardedOfACoreUnitShowsRewardsAndReportsItsRevenue() {
        ScreenAdTestSdk(coreConfig(AdFormat.REWARDED, "lp-reward")).use { sdk ->
            sdk.showRewarded()
            assertEquals(listOf("loaded lp-reward", "shown", "impression IronSource lp-reward 0.001", "clicked", "reward", "dismissed"), sdk.events)
        }
    }

    @Test
    fun levelPlayBannerOfACoreUnitShowsAndReportsItsRevenue() {
        ScreenAdTestSdk(coreConfig(AdFormat.BANNER, "lp-banner")).use { sdk ->
            loadBanner(sdk)
            // The banner is presented at 1.0, which matches the 0.001 impression multiplied by
            // 1000.
            assertEquals(listOf("view loaded", "impression IronSource lp-banner 0.001", "view presented IronSource 1.0", "clicked"), sdk.events)
        }
    }

    @Test
    fun bridgeServesLevelPlayFromTheSdksOwnWaterfall() {
        val config = coreConfig(AdFormat.INTERSTITIAL, "lp-bridge", "bigo-high" to 2.5, "bigo-low" to 1.2)
        ScreenAdTestSdk(config).use { sdk ->
            // LevelPlay's unit lists this SDK as custom network at floor 1.0; inside, the first Bigo unit has no fill.
            LevelPlay.setCustomNetwork("lp-bridge", RewardedAdWrapper::class.java.name, "1.0")
            // The next Bigo load fails, so bigo-high at 2.5 has no fill and bigo-low at 1.2, still
            // above LevelPlay's floor of 1.0, serves. Its impression is logged under Bigo as 1.2 /
            // 1000 = 0.0012.
            sg.bigo.ads.api.BigoAdSdk.failNextLoad(sg.bigo.ads.api.AdError(1001, "No fill"))
            sdk.showInterstitial()
            assertEquals(listOf("loaded bigo-low", "shown", "impression Bigo bigo-low 0.0012", "clicked", "dismissed"), sdk.events)
        }
    }

    @Test
    fun bridgeWithoutACoreLoadAnswersInvalidState() {
        ScreenAdTestSdk(config()).use { sdk ->
            val events = CopyOnWriteArrayList<String>()
            // Calls the wrapper directly with a floor of 1.0 and unit lp-none, with no Core load
            // waiting to take it, so the wrapper is expected to refuse.
            RewardedAdWrapper().loadAd(AdData(mapOf("instanceName" to "1.0"), mapOf("adUnitId" to "lp-none")), adapterListener(events))
            sdk.runUntil { events.isNotEmpty() }
            assertEquals(listOf("onAdLoadFailed 0 Invalid state"), events)
        }
    }

    @Test
    fun bidsLoadEachFormatFromTheBidResponse() {
        ScreenAdTestSdk(config(Triple(AdFormat.INTERSTITIAL, "is-bid", 2.0))).use { sdk ->
            startMain(sdk)
            val loaded = ArrayList<MediationAd>()
            for (format in listOf(AdFormat.INTERSTITIAL, AdFormat.REWARDED, AdFormat.BANNER)) {
                // Counts loaded ads and events together, so either a success or a "load failed"
                // event ends the wait below. A failure then shows up in the class assertion
                // instead of as a hang.
                val before = loaded.size + sdk.events.size
                val request = MainAdapterRegistry.createRequest(format, sdk.managerId)
                // Source 14 together with a bid response routes each request to the IronSource
                // adapter's bidding load for the given format.
                request.setSourceId(14)
                request.unitId = "is-bid"
                request.bidResponse = "<adm>"
                request.initAndLoadAd(object : MediationAdLoadCallback {
                    override fun getLogTag() = "test"
                    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}
                    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                        sdk.events += "load failed ${error.code}"
                    }

                    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
                        loaded += ad
                    }
                })
                sdk.runUntil { loaded.size + sdk.events.size > before }
            }
            assertEquals(
                listOf(IronSourceInterstitialAd::class, IronSourceRewardedAd::class, IronSourceBannerAd::class),
                loaded.map { it::class }
            )
            // Every loaded ad must carry a creative id that starts with the unit id followed by a
            // dash.
            assertEquals(true, loaded.all { it.creativeId.startsWith("is-bid-") })
        }
    }

    // Rules

    @Test
    fun errorsMapToSdkErrorCodes() {
        // Pairs of IronSource error codes and the SDK error codes they are expected to become.
        // 1024 and 510 both map to 3, and 604 maps to 0.
        val cases = listOf(
            526 to 6, 501 to 10, 520 to 9, 510 to 3, 1052 to 8, 1024 to 3, 612 to 7, 1036 to 12, 1023 to 1, 604 to 0
        )
        for ((code, expected) in cases) {
            assertEquals("code $code", expected, IronSourceAdMapper.fromIronSourceError(IronSourceError(code, "Failed")).code)
        }
        // 508 is split by its message; unknown codes keep the code in the message.
        assertEquals(10, IronSourceAdMapper.fromIronSourceError(IronSourceError(508, "response does not contain ads")).code)
        // The same code 508 gives 7 when its message does not say the response has no ads.
        assertEquals(7, IronSourceAdMapper.fromIronSourceError(IronSourceError(508, "Init failed")).code)
        // For 604 the network's message is replaced with a fixed text.
        assertEquals("Frequency capped", IronSourceAdMapper.fromIronSourceError(IronSourceError(604, "Capped")).message)
        assertEquals("Failed; IS Code: 999", IronSourceAdMapper.fromIronSourceError(IronSourceError(999, "Failed")).message)
    }

    @Test
    fun networkNamesMapToSourceIds() {
        // Matching ignores case, since "bigo" gives 19. A name that is not recognised falls back
        // to IronSource's own 14.
        val cases = listOf("ironSourceAds" to 14, "Pangle" to 24, "bigo" to 19, "AdMob" to 0, "YandexAds" to 15, "Unknown network" to 14)
        for ((name, expected) in cases) {
            val ad = MediationAdBase()
            IronSourceAdMapper.applySourceId(ad, name)
            assertEquals(name, expected, ad.sourceId)
        }
        val ad = MediationAdBase(19, "")
        // A null name leaves the source id the ad already has, 19 here.
        IronSourceAdMapper.applySourceId(ad, null)
        assertEquals(19, ad.sourceId)
    }

    @Test
    fun precisionNamesMapToCodes() {
        // Matching is case-sensitive: "BID" gives 1 but "bid" gives 0, as does null.
        val cases = listOf("RATE" to 2, "BID" to 1, "CPM" to 3, "bid" to 0, null to 0)
        for ((name, expected) in cases) {
            assertEquals("$name", expected, IronSourceAdMapper.toPrecisionCode(name))
        }
    }

    @Test
    fun impressionRevenueComesFromTheImpressionOfTheShownAuctionOrTheCoreAd() {
        val info = LevelPlayAdInfo("auction-1", "Pangle", "1.0", "inst-1", "creative-1", 0.0025, "BID")
        val ad = MediationAdBase()
        // The impression belongs to auction-1 while the shown auction is auction-2, so the ad is
        // left unchanged and its CPM stays 0.
        IronSourceAdMapper.handleImpression(ad, LevelPlayImpressionData(info), "auction-2", null)
        assertEquals(0.0, ad.costPerMille, 0.0)
        IronSourceAdMapper.handleImpression(ad, LevelPlayImpressionData(info), "auction-1", null)
        // With the auction matched, Pangle becomes source 24, the revenue of 0.0025 becomes CPM
        // 2.5 (× 1000), and BID becomes precision 1.
        assertEquals(listOf(24, "inst-1", "creative-1", 2.5, 1), listOf(ad.sourceId, ad.unitId, ad.creativeId, ad.costPerMille, ad.revenuePrecision))
        val coreAd = MediationAdBase(19, "bigo-unit").apply { costPerMille = 3.0; revenuePrecision = 2; creativeId = "bigo-creative" }
        // When a Core ad is given, its source, unit, creative, CPM and precision replace those
        // taken from the impression data.
        IronSourceAdMapper.handleImpression(ad, LevelPlayImpressionData(info), "auction-1", coreAd)
        assertEquals(listOf(19, "bigo-unit", "bigo-creative", 3.0, 2), listOf(ad.sourceId, ad.unitId, ad.creativeId, ad.costPerMille, ad.revenuePrecision))
    }

    @Test
    fun coreLoaderParsesTheFloorAndRefusesWhatItCannotServe() {
        ScreenAdTestSdk(networkConfig("Bigo", 19, Triple(AdFormat.INTERSTITIAL, "bigo-inter", 1.0))).use { sdk ->
            startMain(sdk)
            val events = CopyOnWriteArrayList<String>()
            val loader = CoreAdLoader(AdFormat.INTERSTITIAL, null)
            val load = { floor: String -> RewardedAdWrapper().also { loader.load(AdData(mapOf("instanceName" to floor), mapOf()), it, adapterListener(events)) } }
            // A comma is read as the decimal separator, so "1,5" becomes the floor 1.5.
            assertEquals(1.5, load("1,5").wrapper!!.floor, 0.0)
            load("0.5")
            // A third floor while two wait, and a floor that is no number, are refused at once.
            load("0.2")
            load("free")
            // The ad of 1.0 is below the first floor, so the second takes it.
            sdk.runUntil { events.size == 4 }
            // Once an ad is applied, the loader takes no further floor.
            load("0.1")
            // The two refusals come first because they are answered at once, before the Bigo load
            // ends. Then the ad of 1.0 fails the 1.5 floor with 3, fills the 0.5 floor, and the
            // later 0.1 floor gets 3 as well.
            val refused = listOf("onAdLoadFailed 10 Invalid state", "onAdLoadFailed 10 Invalid floor: free")
            assertEquals(refused + listOf("onAdLoadFailed 3 No fill", "onAdLoadSuccess", "onAdLoadFailed 3 No fill"), events)
        }
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the given text, or
     * null if no view in the tree matches.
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
