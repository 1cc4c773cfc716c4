package com.cleversolutions.ads

import android.content.Context
import android.graphics.Point

/**
 * Banner size in dp. Adaptive sizes take the height from the width; inline sizes keep the given
 * maximum height.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    private val mode: Int
) {
    val isAdaptive: Boolean
        get() = mode == MODE_ADAPTIVE

    val isInline: Boolean
        get() = mode == MODE_INLINE

    /**
     * The standard size for this size: heights of 250 and above give a medium rectangle, 90 and
     * above with the leaderboard width a leaderboard, 50 and above a banner. Shorter sizes have
     * no standard size and return themselves.
     */
    fun findClosestSize(): AdSize = when {
        // The order matters, from tallest to shortest: 320x100 gives BANNER because it is narrower
        // than a leaderboard, and 728x90 gives LEADERBOARD.
        height >= MEDIUM_RECTANGLE.height -> MEDIUM_RECTANGLE
        height >= LEADERBOARD.height && width >= LEADERBOARD.width -> LEADERBOARD
        height >= BANNER.height -> BANNER
        else -> this
    }

    fun toPixels(context: Context): Point = Point(widthPixels(context), heightPixels(context))

    fun widthPixels(context: Context): Int = dpToPixels(context, width)

    fun heightPixels(context: Context): Int = dpToPixels(context, height)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The mode takes part, so an adaptive 320x50 is not equal to BANNER.
        return other is AdSize && width == other.width && height == other.height
                && mode == other.mode
    }

    /**
     * Uses the same three fields as equals.
     */
    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    override fun toString(): String = when (mode) {
        MODE_ADAPTIVE -> "(Adaptive ${width}x$height)"
        MODE_INLINE -> "(Inline ${width}x$height)"
        else -> "(${width}x$height)"
    }

    companion object {
        private const val MODE_STANDARD = 0
        private const val MODE_ADAPTIVE = 1
        private const val MODE_INLINE = 2

        @JvmField
        val BANNER = AdSize(320, 50, MODE_STANDARD)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, MODE_STANDARD)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, MODE_STANDARD)

        /**
         * Leaderboard when the screen is at least 728 dp wide, else banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize {
            return if (screenWidthDp(context) >= LEADERBOARD.width) LEADERBOARD else BANNER
        }

        /**
         * Adaptive banner as wide as the screen.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            return getAdaptiveBanner(context, screenWidthDp(context))
        }

        /**
         * Adaptive banner no wider than the screen. The height grows with the width (320 gives
         * 50) between 50 and 90 dp, and stays within 15% of the screen height but never below 50.
         */
        @JvmStatic
        fun getAdaptiveBanner(context: Context, widthDp: Int): AdSize {
            val screenWidth = screenWidthDp(context)
            // Widths outside 1 to the screen width, such as 0, negatives or widths too wide, take
            // the whole screen width.
            val width = if (widthDp in 1..screenWidth) widthDp else screenWidth
            val metrics = context.resources.displayMetrics
            // The screen height in dp, truncated.
            val screenHeight = (metrics.heightPixels / metrics.density).toInt()
            // Integer math: width 360 gives 56. Width 728 gives 113, held at 90. On a screen 300
            // dp high, 15% is 45, so the maximum with 50 keeps the height at 50.
            val height = (width * BANNER.height / BANNER.width)
                .coerceIn(BANNER.height, LEADERBOARD.height)
                .coerceAtMost(maxOf(BANNER.height, screenHeight * 15 / 100))
            return AdSize(width, height, MODE_ADAPTIVE)
        }

        /**
         * Inline banner with a fixed width whose height may grow up to maxHeightDp.
         */
        @JvmStatic
        fun getInlineBanner(widthDp: Int, maxHeightDp: Int): AdSize {
            // The values are not checked or limited.
            return AdSize(widthDp, maxHeightDp, MODE_INLINE)
        }

        private fun screenWidthDp(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (metrics.widthPixels / metrics.density).toInt()
        }

        private fun dpToPixels(context: Context, dp: Int): Int {
            // Adding 0.5 rounds to the nearest pixel: 33 dp at density 1.5 is 49.5 and becomes 50.
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }
    }
}
