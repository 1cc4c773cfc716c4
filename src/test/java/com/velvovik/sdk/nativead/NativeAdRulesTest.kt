/*
 * Checks the native view's rendering rules against ads loaded through NativeAdTestLoader, whose
 * callback appends each load, show failure and click to the SDK's events list. Two helpers build a
 * CASNativeView and bind an ad to it. render leaves the view detached, so only its layout is
 * inspected. showAttached makes it the Activity's content, so visibility tracking and impression
 * reporting can run. Time moves by running the main looper alongside real sleeps, because the code
 * under test waits on both, and each check on events follows a wait for the expected count.
 */
package com.velvovik.sdk.nativead

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.nativead.NativeAdContentImpl
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/**
 * The rules native ads are shown by: template choice by size, star rating, AdChoices corner and
 * media view rules, the viewability impression, and show failure, expiry and destroy.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAdRulesTest {

    @Test
    fun templateFollowsTheAdSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each pair is (width, height). The list asserted at the end gives the template each pair
        // must map to, so the two lists change together.
        val sizes = listOf(320 to 40, 320 to 50, 300 to 250, 360 to 600, 600 to 360, 400 to 400)
        val templates = sizes.map { (width, height) ->
            val view = CASNativeView(activity)
            view.setAdTemplateSize(AdSize.getInlineBanner(width, height))
            templateOf(view)
        }
        // 320x40 has no media view (small). 320x50 has a horizontal row and no background card
        // (banner). 300x250 and the square 400x400 have a vertical row and no card (mrec). 360x600
        // has the card and a vertical row (portrait). 600x360 has the card and a horizontal row
        // (landscape).
        assertEquals(listOf("small", "banner", "mrec", "portrait", "landscape", "mrec"), templates)
    }

    @Test
    fun starRatingAdChoicesCornerAndMediaFollowTheLayout() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.NATIVE, "native", 2.0))).use { sdk ->
            val loader = NativeAdTestLoader(sdk)
            // The AdChoices corner asserted below for the mrec view, bottom and left, is what this
            // placement value is checked against.
            loader.loader.adChoicesPlacement = 3
            // Three ads give each case its own content. Two get a 4.0 star rating. The third
            // requires a media height of 120, more than the 100-high layout it is rendered in.
            val (compact, mrec, short) = loader.loadAds(3)
            for (ad in listOf(compact, mrec)) (ad as NativeAdContentImpl).ad.starRating = 4.0
            (short as NativeAdContentImpl).ad.mediaContentHeightRequired = 120

            // A compact layout with an advertiser and visible media skips the star rating.
            val compactView = render(sdk.activity, compact, 320, 100)
            assertEquals(View.VISIBLE, compactView.mediaView!!.visibility)
            assertEquals(View.GONE, compactView.starRatingView!!.visibility)
            val mrecView = render(sdk.activity, mrec, 300, 250)
            assertEquals(View.VISIBLE, mrecView.starRatingView!!.visibility)
            // A 4.0 rating renders as four filled stars and one empty one.
            assertEquals("★★★★☆", (mrecView.starRatingView as NativeAdStarRating).text.toString())
            assertEquals(Gravity.BOTTOM or Gravity.LEFT, mrecView.adChoicesView!!.gravity)
            // The media view hides when the ad is shorter than its content requires.
            assertEquals(View.GONE, render(sdk.activity, short, 320, 100).mediaView!!.visibility)
        }
    }

    @Test
    fun viewImpressionCountsAfter500MillisecondsVisible() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FrameLayout(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(100, 100))
        // The view starts attached but GONE, so the first 750 ms must not count toward the
        // impression.
        view.visibility = View.GONE
        var impressions = 0
        val content = object : MediationNativeAdContent() {
            override fun onRenderedInView(
                view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews, listener: MediationAdListener
            ) = Unit

            override fun onViewImpression(view: View) {
                impressions++
            }
        }
        // Hands visibility tracking of this view to the content, which calls onViewImpression once
        // the view has stayed visible long enough.
        content.overrideImpressionHandling(view)
        repeat(3) { step250() }
        assertEquals(0, impressions)
        view.visibility = View.VISIBLE
        step250()
        // 250 ms of visibility is not yet enough.
        assertEquals(0, impressions)
        step250()
        step250()
        // After 750 ms visible, exactly one impression is counted. The checks place the threshold
        // above 250 ms and at most 750 ms.
        assertEquals(1, impressions)
    }

    @Test
    fun showFailureExpiryAndDestroyReachTheCallback() {
        ScreenAdTestSdk(bigoConfig(Triple(AdFormat.NATIVE, "native", 2.0))).use { sdk ->
            val (failing, destroyed, expired, unshown) = NativeAdTestLoader(sdk).loadAds(4)
            // Drops the four load events, so the list holds only what the show steps produce, in
            // the order asserted at the end.
            sdk.events.clear()

            // The network's next show fails, and the test expects that to arrive as show failure
            // code 13.
            BigoAdSdk.failNextShow(AdError(AdError.ERROR_CODE_ACTIVITY_MISSING, "No activity"))
            showAttached(sdk, failing)
            sdk.runUntil { sdk.events.isNotEmpty() }

            val view = showAttached(sdk, destroyed)
            // Waits for the impression that follows the attached show. The first click then adds
            // the single click event.
            sdk.runUntil { sdk.events.size >= 2 }
            view.callToActionView!!.performClick()
            destroyed.destroy()
            // After destroy, this second click adds no event, because the final list holds one
            // clicked entry. The destroyed ad also reports itself expired.
            view.callToActionView!!.performClick()
            assertTrue(destroyed.isExpired)

            // An ad past its lifetime is reported expired and not rendered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
            // An hour of looper time takes the ad past its lifetime before it is shown, and the
            // show then reports failure code 4.
            assertTrue(expired.isExpired)
            showAttached(sdk, expired)
            sdk.runUntil { sdk.events.size >= 4 }

            // A render that throws is a show failure, and the impression is not counted as shown.
            val throwing = object : MediationNativeAdContent() {
                override fun onRenderedInView(
                    view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews, listener: MediationAdListener
                ) = throw IllegalStateException("Render failed")
            }
            // The wrapper reuses the unshown ad's callback and impression record. The render
            // failure therefore reaches the same listener, and the impression's flags can be read
            // afterwards.
            val impression = (unshown as NativeAdContentImpl).impression
            showAttached(sdk, NativeAdContentImpl(throwing, unshown.callback, impression, 0))
            sdk.runUntil { sdk.events.size >= 5 }
            // Runs 300 ms more, so any late impression or event would appear in the list before it
            // is checked.
            sdk.runFor(300)
            assertEquals(
                listOf("show failed 13", "impression Bigo native 0.002", "clicked", "show failed 4", "show failed 0"),
                sdk.events
            )
            // Flag 1 marks the impression shown.
            assertEquals(0, impression.flags and 1)
        }
    }

    /**
     * Uses the medium rectangle template and attaches the view as the Activity's content, which
     * the impression and click steps need.
     */
    private fun showAttached(sdk: ScreenAdTestSdk, ad: NativeAdContent): CASNativeView {
        val view = CASNativeView(sdk.activity)
        view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        view.setNativeAd(ad)
        sdk.activity.setContentView(view)
        return view
    }

    /**
     * Leaves the view unattached, so only the views the template built and their visibility are
     * inspected.
     */
    private fun render(activity: Activity, ad: NativeAdContent, width: Int, height: Int): CASNativeView {
        val view = CASNativeView(activity)
        view.setAdTemplateSize(AdSize.getInlineBanner(width, height))
        view.setNativeAd(ad)
        return view
    }

    // Lets the clock and the looper run 250 ms together, as the tracker checks both.
    private fun step250() {
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    // Names the template a view holds by its distinct views.
    private fun templateOf(view: CASNativeView): String {
        // A template without a media view counts as small. Otherwise the orientation of the media
        // view's parent row and the presence of the background card tell the other four apart.
        val media = view.mediaView ?: return "small"
        val row = media.parent as LinearLayout
        val card = view.findViewById<View>(R.id.cas_bg_card_liner_layout)
        return when {
            card == null -> if (row.orientation == LinearLayout.HORIZONTAL) "banner" else "mrec"
            row.orientation == LinearLayout.VERTICAL -> "portrait"
            else -> "landscape"
        }
    }
}
