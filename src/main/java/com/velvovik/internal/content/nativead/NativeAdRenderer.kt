/*
 * Renders a mediated native ad into a CASNativeView through one FrameLayout container that the
 * view hosts. applyAdSize picks and inflates a template for the ad size and points the view's
 * slots at the inflated children. bindContent or bindAd fills those slots from the ad, places the
 * AdChoices badge and media, and clears the tracked flag. trackView then runs once per bind,
 * either straight away if the view is attached or later from onViewAttached, and reports the
 * outcome to the ad's listener. The fields mediationAd, boundContent, adSize and tracked carry
 * state between these calls.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.internal.CASLogger
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.ImageLoader
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdStarRating
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import java.lang.ref.WeakReference

/**
 * Each renderer owns one container, and every other view this class adds or inflates goes inside
 * it, so swapping or detaching the container moves the whole rendered ad at once.
 */
internal class NativeAdRenderer(context: Context) : DebugUnit {

    /**
     * Parent for inflated templates and the AdChoices view; trackView or bindAd attaches it to the
     * native view when it has no parent there.
     */
    @JvmField
    val container = FrameLayout(context)
    /**
     * The ad currently bound here; unbindAd only detaches an ad that is this same instance, so
     * this field decides which detach calls take effect.
     */
    @JvmField
    var mediationAd: MediationNativeAdContent? = null
    /**
     * Content from bindContent; its view holder remembers the view that last rendered it, so a
     * later bind can unbind it from that view.
     */
    @JvmField
    var boundContent: NativeAdContentImpl? = null
    /**
     * Last size given to applyAdSize, which skips repeat calls with an equal size;
     * toFrameLayoutParams also reads it to resolve WRAP_CONTENT.
     */
    @JvmField
    var adSize: AdSize? = null
    /**
     * Starts true, so trackView does nothing until bindAd has finished and set it to false;
     * trackView sets it back, so it reports at most once per bind.
     */
    @JvmField
    var tracked = true

    override fun getLogTag(): String = "Native Ad View"

    /**
     * Tracks first, then hands CASHandler.main the value 2000 and a block that marks the view
     * selected; the hardware acceleration check only logs a warning.
     */
    fun onViewAttached(view: CASNativeView) {
        trackView(view)

        CASHandler.main(2000) {
            selectView(view)
        }

        if (!view.isHardwareAccelerated) {
            Log.println(Log.WARN, "CAS.AI", "Native Ad View: Attached to non-hardware accelerated window: " +
                    "some native ad views require hardware accelerated Activities to render properly.")
        }
    }

    /**
     * Tracking stops early when the listener is gone or the ad has expired, and in those cases no
     * container is attached and no show is reported.
     */
    fun trackView(view: CASNativeView) {
        if (tracked) return
        tracked = true
        // Setting tracked before this return means a view with no ad is not checked again until
        // the next bindAd.
        val mediationAd = mediationAd ?: return
        val listener = mediationAd.listener
        if (listener == null) {
            val network = if (mediationAd.sourceId == AdSourceId.CUSTOM) mediationAd.sourceName
            else AdNetwork.getDisplayName(mediationAd.sourceId)
            Log.println(Log.WARN, "CAS.AI",
                "Native Ad View > $network: Track Native Ad View skipped with mediation ad listener lost")
            return
        }
        if (mediationAd.isExpired) {
            listener.onAdExpired(mediationAd)
            return
        }
        try {
            mediationAd.onRenderedInView(view, container, view, listener)
            // The view is recorded as the content's holder only after onRenderedInView succeeds,
            // so bindContent unbinds only from views that actually rendered.
            boundContent?.let { it.viewHolder.reference = WeakReference(view) }
        } catch (e: UnsupportedOperationException) {
            listener.onAdFailedToShow(mediationAd, AdError(0, "The ad may have already been destroyed"))
            return
        } catch (e: Throwable) {
            listener.onAdFailedToShow(mediationAd, ContentLoadError(e.message ?: "The Native ad render failed", e))
            return
        }

        // A container with no parent goes into the view's first child when that child is a
        // ViewGroup, and otherwise into the view. A container that sits under another parent
        // leaves that parent in place and only clears its background.
        val parent = container.parent as? ViewGroup
        if (parent == null) {
            val group = view.getChildAt(0) as? ViewGroup
            if (group != null) group.addView(container)
            else view.addView(container)
        } else if (parent != view) {
            parent.setBackgroundColor(Color.TRANSPARENT)
        }

        // A failed render returns from its catch block, so onAdShowed is reported only here.
        listener.onAdShowed(mediationAd)
    }

    /**
     * Used by applyAdSize after both views are emptied, so the inflated template ends up under the
     * native view.
     */
    fun attachContainer(view: CASNativeView) {
        view.addView(container)
    }

    /** Bind ad content to holder view. */
    fun bindContent(view: CASNativeView, content: NativeAdContent?) {
        // Stops the trackView call inside this method's cleanup from running before the new ad is
        // fully bound.
        tracked = true

        // The previous content is unbound from whichever view last rendered it, which may differ
        // from the view passed here; clearing the reference first keeps it from being unbound twice.
        boundContent?.let { current ->
            val holderView = current.viewHolder.reference?.get()
            if (holderView != null) {
                current.viewHolder.reference = null
                holderView.renderer.unbindAd(holderView, current.ad)
            }
        }

        // Null or any other NativeAdContent type clears both the content and the ad, but leaves
        // the view's text and images as they were.
        val newContent = content as? NativeAdContentImpl
        if (newContent == null) {
            boundContent = null
            mediationAd = null
            return
        }
        boundContent = newContent

        bindAd(view, newContent.ad, newContent.adChoicesPlacement)
    }

    /**
     * Unbinds the previous ad, strips click listeners from the view and its clickable children,
     * moves the container under this view, and fills every slot the view defines. Missing text
     * hides its view through setTextOrHide.
     */
    fun bindAd(view: CASNativeView, ad: MediationNativeAdContent, adChoicesCorner: Int) {
        mediationAd?.let { unbindAd(view, it) }
        mediationAd = ad

        if (view.hasOnClickListeners()) view.setOnClickListener(null)
        for (viewChild in view.clickableViews) {
            if (viewChild.hasOnClickListeners()) viewChild.setOnClickListener(null)
        }

        // If the container lives in another view, this view is emptied and the container is
        // detached from its old parent before being added, because a view can have only one
        // parent.
        if (container.parent != view) {
            view.removeAllViewsInLayout()
            view.requestLayout()
            AdLayoutUtils.detachFromParent(container)
            view.addView(container)
        }

        view.headlineView?.setTextOrHide(ad?.headline)
        view.bodyView?.setTextOrHide(ad?.body)
        view.callToActionView?.setTextOrHide(ad?.callToAction)
        view.advertiserView?.setTextOrHide(ad?.advertiser)
        view.storeView?.setTextOrHide(ad?.store)
        view.priceView?.setTextOrHide(ad?.price)
        view.adLabelView?.setTextOrHide(ad?.adLabel)
        view.reviewCountView?.setTextOrHide(ad?.reviewCount)

        // The icon prefers a ready drawable, then a non-empty URI loaded by ImageLoader, and is
        // set to GONE when neither exists. cancelLoadImage runs before either is applied.
        view.iconView?.let { imageView ->
            if (imageView.contentDescription == null) {
                imageView.contentDescription = "Ads icon"
            }
            cancelLoadImage(imageView)
            val iconDrawable = ad?.icon
            imageView.setImageDrawable(iconDrawable)
            if (iconDrawable != null) {
                imageView.visibility = View.VISIBLE
            } else {
                val iconUri = ad?.iconUri
                if (iconUri != null && iconUri != Uri.EMPTY) {
                    imageView.visibility = View.VISIBLE
                    ImageLoader.load(iconUri, imageView)
                } else {
                    imageView.visibility = View.GONE
                }
            }
        }

        // When the view has no AdChoices view yet, a new one is created and stored on the view so
        // later binds reuse it.
        val adChoicesView = view.adChoicesView ?: CASChoicesView(view.context).also {
            view.adChoicesView = it
            container.addView(it)
        }
        // Corner codes: 0 is top left, 2 bottom right, 3 bottom left; 1 or any other value is top
        // right.
        adChoicesView.gravity = when (adChoicesCorner) {
            0 -> Gravity.TOP or Gravity.LEFT
            2 -> Gravity.BOTTOM or Gravity.RIGHT
            3 -> Gravity.BOTTOM or Gravity.LEFT
            else -> Gravity.TOP or Gravity.RIGHT
        }
        createAdChoicesContentView(adChoicesView, ad)
        createAdMediaContentView(view, ad)
        // The rating can be dropped for small layouts. For example, at 320x100 with a store name
        // and a visible media view, both limits (100 < 250, 320 < 450) hold and the rating view is
        // hidden.
        var rating = ad?.starRating
        if (ad != null) {
            val size = view.renderer.adSize
            if (size != null) {
                // Compact layouts with advertiser or store and visible media skip the star rating
                if (rating != null && size.height < 250 && size.width < 450
                    && (ad.advertiser != null || ad.store != null)
                ) {
                    val media = view.mediaView
                    if (media != null && media.visibility == View.VISIBLE) {
                        rating = null
                    }
                }
                // Only templates under 50 high are affected: the body divider is shown only when
                // the body has text.
                if (size.height < 50) {
                    view.findViewById<View>(R.id.cas_native_body_divider)
                        ?.visibility = if (ad.body.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            }
        }

        view.starRatingView?.let { ratingView ->
            if (rating == null) {
                ratingView.visibility = View.GONE
            } else {
                ratingView.visibility = View.VISIBLE
                if (ratingView is NativeAdStarRating) {
                    ratingView.setRating(rating)
                } else if (ratingView is RatingBar) {
                    ratingView.rating = rating.toFloat()
                }
            }
        }
        // Clearing the flag here, after all slots are filled, lets trackView run once; a detached
        // view is tracked later by onViewAttached.
        tracked = false

        if (view.isAttachedToWindow) {
            trackView(view)
        }
    }

    /**
     * Cancellation is only attempted on the main thread; elsewhere nothing happens, and any error
     * is logged instead of thrown.
     */
    private fun cancelLoadImage(target: ImageView) {
        try {
            if (CASHandler.isMainThread)
                ImageLoader.cancelRequest(target)
        } catch (e: Throwable) {
            CASLogger.log("Service: Failed to cancel load image",
                ExceptionFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * Called with an ad that is not the current one, this does nothing. The field is cleared
     * before onDetachFromView, so it stays cleared even when the detach throws and the error is
     * only logged.
     */
    fun unbindAd(view: CASNativeView, ad: MediationNativeAdContent) {
        try {
            if (mediationAd === ad) {
                mediationAd = null
                ad.onDetachFromView(view, container, view)
            }
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI",
                "Native Ad View: Detach from view error" + ExceptionFormatter.format(e, StringBuilder(": ")))
        }
    }

    /**
     * Old AdChoices children are always removed. The view becomes VISIBLE only when the ad
     * supplies content, and it is never hidden here.
     */
    private fun createAdChoicesContentView(containerView: CASChoicesView, ad: MediationNativeAdContent?) {
        try {
            containerView.removeAllViews()
            if (ad != null) {
                val choicesView = ad.createAdChoicesContentView(containerView.context)
                if (choicesView != null) {
                    // The ad may hand back a view that already has a parent, so it is detached
                    // before it is added.
                    AdLayoutUtils.detachFromParent(choicesView)
                    containerView.addView(choicesView)
                    containerView.visibility = View.VISIBLE
                }
            }
        } catch (e: Throwable) {
            CASLogger.log("Service: Create Ad Choices Content View",
                ExceptionFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * A null ad empties the media view. Failures are logged, so binding the rest of the ad still
     * goes on.
     */
    private fun createAdMediaContentView(containerView: CASNativeView, ad: MediationNativeAdContent?) {
        val mediaView = containerView.mediaView ?: return
        try {
            if (ad != null) {
                bindMediaView(mediaView, ad, containerView)
            } else {
                mediaView.removeAllViews()
            }
        } catch (e: Throwable) {
            CASLogger.log("Service: Create Ad Media View",
                ExceptionFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI")
        }
    }

    /**
     * Example: 320x50 has height at least 50 and under 90, so category 0 and the banner template.
     * 300x250 is category 2 but is wider than tall and under 500 wide, so the mrec template.
     * 360x640 is category 2, portrait, at least 350 wide and 500 high, so the fullscreen portrait
     * template.
     */
    fun applyAdSize(view: CASNativeView, adSize: AdSize) {
        if (this.adSize == adSize) return
        this.adSize = adSize
        val srcLayoutParams = view.layoutParams
        // The first child's layout params are rewritten before the views are cleared below; the
        // container is skipped because it gets its own params on the next line.
        view.getChildAt(0)?.run {
            if (this !== container)
                layoutParams = srcLayoutParams.toFrameLayoutParams()
        }
        container.layoutParams = srcLayoutParams.toFrameLayoutParams()

        // Size category: 3 small, 0 banner, 1 medium banner, 2 large
        val sizeType = when {
            adSize.height < 50 -> 3
            adSize.height < 90 -> 0
            adSize.height < 200 -> 1
            else -> 2
        }
        val layout = when (sizeType) {
            2 -> {
                val vertical = adSize.height >= adSize.width
                if (vertical && adSize.width >= 350 && adSize.height >= 500) {
                    R.layout.cas_native_ad_fullscreen_portrait
                } else if (!vertical && adSize.width >= 500 && adSize.height >= 350) {
                    R.layout.cas_native_ad_fullscreen_landscape
                } else {
                    R.layout.cas_native_ad_mrec_view
                }
            }
            3 -> R.layout.cas_native_ad_small_view
            else -> R.layout.cas_native_ad_banner_view
        }

        // The container must be attached before the lookups below, because findViewById on the
        // native view only reaches inflated children through it.
        view.removeAllViews()
        container.removeAllViews()
        attachContainer(view)

        LayoutInflater.from(view.context).inflate(layout, container, true)
        view.adChoicesView = view.findViewById(R.id.cas_native_ad_choices)
        view.headlineView = view.findViewById(R.id.cas_native_headline)
        view.bodyView = view.findViewById(R.id.cas_native_body)
        view.callToActionView = view.findViewById(R.id.cas_native_cta)

        view.callToActionView?.backgroundTintList = null
        // The tint list is cleared first, because a background tint would otherwise recolor the
        // rounded blue drawable.
        view.callToActionView?.background = createRoundedBackground(view.context, 20, Color.rgb(66, 133, 244))
        view.priceView = view.findViewById(R.id.cas_native_price)
        view.adLabelView = view.findViewById(R.id.cas_native_ad_badge)
        view.adLabelView?.background = createRoundedBackground(view.context, 2, Color.TRANSPARENT).apply {
            setStroke(1.dpToPx(view.context), Color.rgb(66, 133, 244))
        }
        view.advertiserView = view.findViewById(R.id.cas_native_advertiser)
        view.storeView = view.findViewById(R.id.cas_native_store)
        view.iconView = view.findViewById(R.id.cas_native_icon)
        view.mediaView = view.findViewById(R.id.cas_native_media_content)
        view.starRatingView = view.findViewById(R.id.cas_native_rating)
        view.reviewCountView = view.findViewById(R.id.cas_native_reviews)
        val cardView = view.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)

        // Only the two fullscreen templates style cardView, so the card id is only looked up for
        // effect in those layouts.
        if (layout == R.layout.cas_native_ad_fullscreen_portrait
            || layout == R.layout.cas_native_ad_fullscreen_landscape) {
            view.setBackgroundColor(Color.rgb(50, 50, 50))
            cardView.background = createRoundedBackground(view.context, 18, Color.argb(104, 0, 0, 0))
        } else {
            view.setBackgroundColor(Color.WHITE)
        }

        if (layout == R.layout.cas_native_ad_fullscreen_landscape) {
            // Example: an ad 800 px wide limits the media to 576 px.
            view.mediaView?.maxWidth = (adSize.widthPixels(view.context) * 0.72f).toInt()
        }

        // In every template other than category 2, the icon is made as wide as the ad is tall in
        // pixels. Secondary text is 9sp, or 17sp in category 1, which also enlarges the headline,
        // price, body and call to action.
        if (sizeType != 2) {
            view.mediaView?.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            view.iconView?.run {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                val params = layoutParams
                params.width = adSize.heightPixels(view.context)
                layoutParams = params
            }
            var textSize = 9f
            if (sizeType == 1) {
                textSize = 17f
                view.headlineView?.textSize = 20f
                view.priceView?.textSize = 17f
                view.bodyView?.textSize = 17f
                view.callToActionView?.run {
                    this.textSize = 17f
                    maxWidth = 160.dpToPx(view.context)
                }
            }
            view.adLabelView?.textSize = textSize
            view.advertiserView?.textSize = textSize
            view.storeView?.textSize = textSize
            view.reviewCountView?.textSize = textSize
        }
    }

    private fun createRoundedBackground(context: Context, sizeRounded: Int, color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = sizeRounded.dpToPx(context).toFloat()
            setColor(color)
        }
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.75 is 55.0, plus 0.5 gives 55.5, which
     * truncates to 55.
     */
    private fun Int.dpToPx(context: Context): Int {
        return (this * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Null params give MATCH_PARENT in both directions. WRAP_CONTENT becomes the ad size in pixels
     * when a size is known and stays WRAP_CONTENT otherwise. Any other value, fixed sizes
     * included, becomes MATCH_PARENT.
     */
    fun ViewGroup.LayoutParams?.toFrameLayoutParams(): FrameLayout.LayoutParams {
        if (this == null) return FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        var width = width
        if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            adSize?.let { width = it.widthPixels(container.context) }
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        var height = height
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            adSize?.let { height = it.heightPixels(container.context) }
        } else {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return FrameLayout.LayoutParams(width, height)
    }

    internal companion object {
        /**
         * The private helper lives in the companion, so the scheduled block from onViewAttached
         * needs no reference to the renderer.
         */
        private fun selectView(view: CASNativeView) {
            view.isSelected = true
        }
    }
}
