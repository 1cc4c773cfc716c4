/*
 * Checks the SDK's ad size helpers against one emulated screen. It covers dp sizes scaled to
 * pixels, the largest standard size that fits inside a given size, and the adaptive banner built
 * from the screen width.
 */
package com.velvovik.api

import android.content.Context
import android.graphics.Point
import org.robolectric.RuntimeEnvironment
import com.cleversolutions.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * xxhdpi means 3 pixels per dp on a screen 411 dp wide, so every pixel value below is the dp value
 * times 3.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AdSizeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun dpSizesConvertWithScreenDensity() {
        // The 320×50 dp banner becomes 960×150 pixels, the medium rectangle's 300 dp width becomes
        // 900 and the leaderboard's 90 dp height becomes 270.
        assertEquals(Point(960, 150), AdSize.BANNER.toPixels(context))
        assertEquals(900, AdSize.MEDIUM_RECTANGLE.widthPixels(context))
        assertEquals(270, AdSize.LEADERBOARD.heightPixels(context))
    }

    @Test
    fun closestSizeIsTheStandardSizeThatFits() {
        // 300×260 holds the 300×250 rectangle and 800×100 holds the 728×90 leaderboard. 600×100
        // holds neither, so it falls back to the 320×50 banner.
        assertSame(AdSize.MEDIUM_RECTANGLE, AdSize.getInlineBanner(300, 260).findClosestSize())
        assertSame(AdSize.LEADERBOARD, AdSize.getInlineBanner(800, 100).findClosestSize())
        assertSame(AdSize.BANNER, AdSize.getInlineBanner(600, 100).findClosestSize())
        val thin = AdSize.getInlineBanner(320, 32)
        // At 32 dp high not even the banner fits, so the size returns itself.
        assertSame(thin, thin.findClosestSize())
    }

    @Test
    fun adaptiveBannerFillsScreenWidthWithScaledHeight() {
        val size = AdSize.getAdaptiveBannerInScreen(context)
        assertEquals(411, size.width)
        assertEquals(64, size.height)
        assertTrue(size.isAdaptive)
        // A requested width of 500 dp, wider than the 411 dp screen, gives the same size. Equality
        // also compares the adaptive flag, so a plain inline 411×64 is not equal.
        assertEquals(AdSize.getAdaptiveBanner(context, 500), size)
        assertNotEquals(AdSize.getInlineBanner(411, 64), size)
        assertSame(AdSize.BANNER, AdSize.getSmartBanner(context))
    }
}
