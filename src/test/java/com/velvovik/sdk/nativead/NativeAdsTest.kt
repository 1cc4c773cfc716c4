/*
 * Runs the native ad flow end to end: a NativeAdTestLoader loads from a Bigo configuration, and
 * each test asserts the exact sequence of load, impression and click strings in the SDK's events
 * list. One test shows the ad in a built-in template sized as a medium rectangle. The other uses
 * views the app creates itself through showInOwnViews. In both, the ad's text and the network's
 * media and AdChoices views must end up in place.
 */
package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdSize
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdOptionsView
import sg.bigo.ads.api.BigoAdSdk
import sg.bigo.ads.api.MediaView

/**
 * Native ads load from the Bigo stand-in through the configuration's waterfall and show in a
 * built-in template or in the app's own views, the way an app uses them.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {

    @Test
    fun batchLoadDeliversEveryAdThroughTheWaterfall() {
        val config = bigoConfig(
            Triple(AdFormat.NATIVE, "native-high", 2.0),
            Triple(AdFormat.NATIVE, "native-low", 1.0)
        )
        ScreenAdTestSdk(config).use { sdk ->
            // The first unit has no fill, so the next unit of the waterfall serves the first ad.
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            NativeAdTestLoader(sdk).loadAds(3)
            sdk.runFor(300)
            // runFor first lets any further load arrive, so the list proves exactly three loads.
            // Its order shows the fallback to the lower unit happens only once.
            assertEquals(listOf("loaded native-low", "loaded native-high", "loaded native-high"), sdk.events)
        }
    }

    @Test
    fun templateShowsTheAdWithImpressionAndClick() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.NATIVE, "native", 2.0))).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1)[0]
            val view = CASNativeView(sdk.activity)
            view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
            view.setNativeAd(ad)
            sdk.activity.setContentView(view)
            // Waits for the load event plus the impression that the attached view triggers. The
            // revenue 0.002 is the CPM floor of 2.0 divided by 1000.
            sdk.runUntil { sdk.events.size >= 2 }
            view.callToActionView!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded native", "impression Bigo native 0.002", "clicked"), sdk.events)
            assertEquals("Ad title", view.headlineView!!.text.toString())
            assertEquals("Ad description", view.bodyView!!.text.toString())
            assertEquals("Open", view.callToActionView!!.text.toString())
            assertTrue(view.mediaView!!.getChildAt(0) is MediaView)
            assertTrue(view.adChoicesView!!.getChildAt(0) is AdOptionsView)
        }
    }

    @Test
    fun appOwnViewsShowTheAdWithImpressionAndClick() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.NATIVE, "native", 2.0))).use { sdk ->
            val ad = NativeAdTestLoader(sdk).loadAds(1)[0]
            // The icon is made the clickable view, so the click below goes through it rather than
            // through the call to action.
            val view = sdk.showInOwnViews(ad) { iconView!! }
            sdk.runUntil { sdk.events.size >= 2 }
            view.iconView!!.performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(listOf("loaded native", "impression Bigo native 0.002", "clicked"), sdk.events)
            assertEquals("Ad title", view.headlineView!!.text.toString())
            assertEquals("Open", view.callToActionView!!.text.toString())
            assertTrue(view.mediaView!!.getChildAt(0) is MediaView)
            // Without an AdChoices view of its own, the view gets one holding the network's.
            assertTrue(view.adChoicesView!!.getChildAt(0) is AdOptionsView)
        }
    }
}
