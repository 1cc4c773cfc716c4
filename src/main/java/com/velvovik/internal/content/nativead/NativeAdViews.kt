/*
 * Binds native ad assets into views. setTextOrHide fills a TextView and hides it when the text is
 * empty. initMediaView reads the optional maximum size of a CASMediaView and shows a placeholder
 * label in the layout editor. bindMediaView replaces the media view's children with the ad's media
 * content view. It hides the media view when the native view's ad size is shorter than the content
 * requires, or when the content returns no view.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdAssetViews

fun TextView.setTextOrHide(text: String?) {
    // Any click listener set earlier is removed, so clicks on the text are not routed to it.
    if (hasOnClickListeners()) {
        setOnClickListener(null)
    }
    this.text = text
    // Null and empty strings both give GONE, so the view takes up no space.
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun CASMediaView.initMediaView(context: Context, attrs: AttributeSet?) {
    val typedArray = context.theme.obtainStyledAttributes(
        attrs, R.styleable.CASMediaView, 0, 0
    )
    try {
        // Missing attributes default to Int.MAX_VALUE, which leaves width and height unbounded.
        maxWidth = typedArray.getDimensionPixelSize(
            R.styleable.CASMediaView_maxWidth,
            Int.MAX_VALUE
        )
        maxHeight = typedArray.getDimensionPixelSize(
            R.styleable.CASMediaView_maxHeight,
            Int.MAX_VALUE
        )
    } finally {
        // Recycling in finally releases the TypedArray even if reading an attribute throws.
        typedArray.recycle()
    }
    if (isInEditMode) {
        val label = TextView(context)
        label.setBackgroundColor(Color.rgb(0, 196, 147))
        label.setTextColor(Color.BLACK)
        label.text = "CAS Media View"
        label.gravity = Gravity.CENTER
        this.addView(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

fun bindMediaView(
    mediaView: CASMediaView,
    content: MediationNativeAdContent,
    views: NativeAdAssetViews
) {
    // Old children are removed first, so binding again never stacks two content views.
    mediaView.removeAllViews()
    if (views is CASNativeView) {
        val adSize = views.renderer.adSize
        if (adSize != null) {
            // A layout shorter than the content's required height hides the media view and skips
            // creating content, for example an ad size height of 250 when 300 is required.
            if (adSize.height < content.mediaContentHeightRequired) {
                mediaView.visibility = View.GONE
                return
            }

            // For tall layouts the media width follows the image scale type
            if (adSize.height > 300) {
                val param = mediaView.layoutParams
                if (param != null) {
                    // CENTER_CROP fills the available width, and other scale types wrap the
                    // content.
                    param.width = if (mediaView.imageScaleType == ImageView.ScaleType.CENTER_CROP) {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    } else {
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    mediaView.layoutParams = param
                }
            }
        }
    }
    val mediaContentView: View? = content.createMediaContentView(mediaView.context)
    if (mediaContentView != null) {
        // addView throws if the child already has a parent, so the content view is detached from
        // any previous parent first.
        AdLayoutUtils.detachFromParent(mediaContentView)

        mediaView.aspectRatio = content.mediaContentAspectRatio
        if (mediaContentView is ImageView) {
            // An image view receives the media view's configured scale type, matching the width
            // rule applied above.
            mediaContentView.scaleType = mediaView.imageScaleType
        }
        mediaView.addView(mediaContentView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        mediaView.visibility = View.VISIBLE
    } else {
        mediaView.visibility = View.GONE
        // The message is logged only with verbose logging on and a listener present to supply the
        // log tag.
        if (AppServices.isVerboseLogging()) {
            val listener = content.listener
            if (listener != null) {
                Log.println(Log.INFO, "CAS.AI", listener.logTag + ": MediaContentView is null")
            }
        }
    }
}
