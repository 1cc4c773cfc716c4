/*
 * Wraps a BannerAdUnit that holds all banner state; the properties, load and destroy only forward
 * to it. Window events drive refresh: attaching, and any visibility change while attached, run
 * updateRefresh, which resumes the unit's refresh job and reloads when needed if the view is shown
 * in a visible window. Detaching cancels the job.
 */
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.velvovik.internal.content.banner.BannerAdUnit
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Banner ad view. The size comes from the `bannerSize` attribute or [adSize]; while attached and
 * shown the banner loads automatically (unless auto load is off) and refreshes its ad.
 */
class CASBannerView private constructor(
    context: Context,
    casId: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Used for layout inflation and plain code construction; it passes an empty casId.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            this(context, "", attrs, defStyleAttr)

    /**
     * The constructor ExampleActivity uses, with an explicit manager id and no attributes.
     */
    constructor(context: Context, casId: String) : this(context, casId, null, 0)

    /**
     * Built during construction with the layout attributes, which is where the bannerSize
     * attribute is read.
     */
    internal val unit = BannerAdUnit(context, this, casId, attrs, defStyleAttr)

    var adSize: AdSize
        get() = unit.adSize
        set(value) {
            unit.adSize = value
        }

    var adListener: AdViewListener?
        get() = unit.adViewListener
        set(value) {
            unit.adViewListener = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = unit.impressionListener
        set(value) {
            unit.impressionListener = value
        }

    /**
     * Reads the unit's autoReload flag, but writes through setAutoloadEnabled.
     */
    var isAutoloadEnabled: Boolean
        get() = unit.autoReload
        set(value) {
            unit.setAutoloadEnabled(value)
        }

    fun load() {
        // Starts a load at once, whatever the visibility; the refresh job is left as it is.
        unit.startLoad(context, 0)
    }

    fun destroy() {
        // Autoload is turned off before the current ad is released.
        unit.setAutoloadEnabled(false)
        unit.releaseAd(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateRefresh()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before the superclass detach, so no refresh runs on a detached view.
        unit.refreshJob.cancelJob()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Visibility events can arrive while detached; onAttachedToWindow covers that case later.
        if (isAttachedToWindow) updateRefresh()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) updateRefresh()
    }

    /**
     * A shown banner resumes refresh and loads when needed; a hidden one pauses refresh.
     */
    private fun updateRefresh() {
        // isShown needs this view and every ancestor visible; windowVisibility also catches a
        // hidden window, so a banner in an unshown window neither refreshes nor loads.
        if (isShown && windowVisibility == View.VISIBLE) {
            unit.refreshJob.resume(unit)
            unit.reloadIfNeeded()
        } else {
            // Refresh pauses but the current ad is kept; the next shown state resumes the job.
            unit.refreshJob.cancelJob()
        }
    }
}
