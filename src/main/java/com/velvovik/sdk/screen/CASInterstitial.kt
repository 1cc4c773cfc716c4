package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.InterstitialAdUnit
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * An interstitial ad of [casId]: loads through the waterfall of the manager's configuration and
 * shows full screen.
 */
class CASInterstitial(context: Context, casId: String) {

    /**
     * Every member delegates to this unit; this class keeps no state of its own.
     */
    private val unit = InterstitialAdUnit(context, casId)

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

    /**
     * Seconds that must pass after an interstitial closes before the next shows; -1 keeps the
     * global interstitial interval.
     */
    var minInterval: Int
        get() = unit.localMinInterval
        set(value) {
            unit.localMinInterval = value
        }

    val isLoaded: Boolean
        get() = unit.isReadyToShow

    /**
     * Takes no callback of its own. In the tests the result arrives through contentCallback.
     */
    fun load() = unit.startLoad(null, 0)

    fun show(activity: Activity?) = unit.show(activity, false)

    fun destroy() = unit.destroy()
}
