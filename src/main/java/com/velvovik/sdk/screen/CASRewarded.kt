package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A rewarded ad of [casId]: loads through the waterfall of the manager's configuration, shows full
 * screen and tells the listener given to [show] when the user earns the reward.
 */
class CASRewarded(context: Context, casId: String) {

    private val unit = RewardedAdUnit(context, casId)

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
     * Loads an interstitial when no rewarded ad fills; null keeps the global setting.
     */
    var isExtraFillInterstitialAdEnabled: Boolean?
        get() = unit.extraFillEnabled
        set(value) {
            unit.extraFillEnabled = value
        }

    val isLoaded: Boolean
        get() = unit.isReadyToShow

    fun load() = unit.startLoad(null, 0)

    /**
     * The listener serves this show only: it is released with the ad.
     */
    fun show(activity: Activity?, listener: OnRewardEarnedListener?) {
        // Set before show so it is in place for a reward during this show. A later show replaces
        // it, and null shows with no reward listener.
        unit.rewardListener = listener
        unit.show(activity, false)
    }

    fun destroy() = unit.destroy()
}
