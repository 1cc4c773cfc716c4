package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.AppOpenAdLoader
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.LoadAdCallback

/**
 * An app open ad of [casId]: loads through the waterfall of the manager's configuration and shows
 * full screen.
 */
class CASAppOpen(context: Context, casId: String) {

    /**
     * Every member delegates to this unit; this class keeps no state of its own.
     */
    private val unit = AppOpenAdLoader(context, casId)

    var contentCallback: ScreenAdContentCallback?
        get() = unit.contentCallback
        set(value) {
            (unit.adRequest as ScreenAdRequest).screenCallback = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = unit.impressionListener
        set(value) {
            unit.impressionListener = value
        }

    val isLoaded: Boolean
        get() = unit.isReadyToShow

    /**
     * The [callback] is told the result of this load once.
     */
    fun load(callback: LoadAdCallback?) = unit.load(null, callback)

    fun show(activity: Activity?) = unit.show(activity, false)

    fun destroy() = unit.destroy()
}
