package com.velvovik.sdk.banner

import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sg.bigo.ads.api.BigoAdSdk

/**
 * A banner view loads from the Bigo stand-in through the configuration's waterfall, reports its
 * callbacks, and refreshes itself while on screen, the way an app uses it.
 */
@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {

    @Test
    fun bannerFallsThroughTheWaterfallAndReportsItsCallbacks() {
        val config = bigoConfig(Triple(AdFormat.BANNER, "banner-high", 2.0), Triple(AdFormat.BANNER, "banner-low", 1.0))
        ScreenAdTestSdk(config).use { sdk ->
            val view = sdk.bannerOnScreen {
                // The first unit has no fill, so the next unit of the waterfall serves the ad.
                BigoAdSdk.failNextLoad(sg.bigo.ads.api.AdError(sg.bigo.ads.api.AdError.ERROR_CODE_NO_FILL, "No fill"))
            }
            sdk.runUntil { sdk.events.size >= 3 }
            view.getChildAt(0).performClick()
            sdk.runUntil { "clicked" in sdk.events }
            assertEquals(
                listOf("view loaded", "impression Bigo banner-low 0.001", "view presented Bigo 1.0", "clicked"),
                sdk.events
            )
        }
    }

    @Test
    fun bannerRefreshesAfterTheRemoteIntervalOfVisibleSeconds() {
        val config = bigoConfig(Triple(AdFormat.BANNER, "banner", 1.0))
            .replace("\"params\"", "\"intervals\": [3], \"params\"")
        ScreenAdTestSdk(config).use { sdk ->
            val view = sdk.bannerOnScreen()
            sdk.runUntil { sdk.events.size >= 3 }
            val firstAd = view.getChildAt(0)
            // Two visible seconds are not yet the interval of three.
            tickSeconds(2)
            assertSame(firstAd, view.getChildAt(0))
            tickSeconds(1)
            // Six events are two rounds of loaded, impression and presented.
            sdk.runUntil { sdk.events.size >= 6 }
            assertEquals(2, sdk.events.count { it == "view presented Bigo 1.0" })
            // The refresh replaces the child rather than adding a second one.
            assertEquals(1, view.childCount)
            assert(view.getChildAt(0) !== firstAd)
        }
    }

    companion object {
        /**
         * Puts a banner view for the manager on the Activity's screen, listening with [events];
         * [beforeLoad] runs before it starts loading.
         */
        fun ScreenAdTestSdk.bannerOnScreen(beforeLoad: () -> Unit = {}): CASBannerView {
            // The view takes this instance's manager id, so it loads through the configuration
            // written for this test.
            val view = CASBannerView(activity, managerId)
            view.adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) {
                    events += "view loaded"
                }

                override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                    events += "view failed ${error.code}"
                }

                override fun onAdViewClicked(view: CASBannerView) {
                    events += "clicked"
                }

                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
                    events += "view presented ${info.network} ${info.cpm}"
                }
            }
            // Impressions use the shared listener, so they land in the same list as the view's
            // events, in order.
            view.onImpressionListener = impressions
            // Nothing here calls load; the view starts loading once it is on screen, so beforeLoad
            // must run before setContentView or it misses the first request.
            beforeLoad()
            activity.setContentView(FrameLayout(activity).apply { addView(view) })
            // Robolectric leaves the app's window hidden; the system would show it.
            ReflectionHelpers.callInstanceMethod<Any>(
                activity.window.decorView.parent, "handleAppVisibility",
                ReflectionHelpers.ClassParameter(Boolean::class.javaPrimitiveType, true)
            )
            return view
        }

        /** Advances the main clock second by second, as the refresh job counts. */
        fun tickSeconds(count: Int) {
            repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        }
    }
}
