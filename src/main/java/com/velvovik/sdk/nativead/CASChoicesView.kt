package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Holds the AdChoices view of a native ad; its gravity places the view in a corner of the ad.
 */
class CASChoicesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs)
