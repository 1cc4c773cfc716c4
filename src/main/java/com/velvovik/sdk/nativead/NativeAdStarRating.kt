package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Shows a native ad star rating as five stars, filled up to the rounded rating.
 */
class NativeAdStarRating @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    fun setRating(value: Double) {
        // Rounds half up, then clamps: 3.5 shows 4 stars, 7 shows 5 and -1 shows none. NaN throws.
        val filled = value.roundToInt().coerceIn(0, 5)
        text = "★".repeat(filled) + "☆".repeat(5 - filled)
    }
}
