/*
 * The native ad view hands all rendering to its NativeAdRenderer. The renderer is attached to this
 * container at construction and binds content or applies a template size when asked. It is also
 * told when the view attaches to a window. The asset view slots are passed to the renderer along
 * with the view itself.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.nativead.NativeAdRenderer

/**
 * View that shows a native ad. Either the app assigns its own asset views, or
 * [setAdTemplateSize] inflates a built-in template of that size; [setNativeAd] binds the ad.
 */
class CASNativeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NativeAdAssetViews {

    /**
     * Property initializers run in declaration order before the init block, so the renderer exists
     * when init attaches it.
     */
    internal val renderer = NativeAdRenderer(context)

    override var headlineView: TextView? = null
    override var bodyView: TextView? = null
    override var callToActionView: TextView? = null
    override var advertiserView: TextView? = null
    var storeView: TextView? = null
    var priceView: TextView? = null
    var adLabelView: TextView? = null
    var reviewCountView: TextView? = null
    override var iconView: ImageView? = null
    override var mediaView: CASMediaView? = null
    override var adChoicesView: CASChoicesView? = null
    override var starRatingView: View? = null
    override val clickableViews: MutableList<View> = ArrayList()

    init {
        renderer.attachContainer(this)
    }

    /**
     * A null content is passed on to the renderer unchanged.
     */
    fun setNativeAd(content: NativeAdContent?) {
        renderer.bindContent(this, content)
    }

    fun setAdTemplateSize(size: AdSize) {
        renderer.applyAdSize(this, size)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        renderer.onViewAttached(this)
    }
}
