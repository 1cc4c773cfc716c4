/*
 * Rewarded screen-ad controller that decides when to reward the user and can retry a failed load
 * as an interstitial. onUserEarnedReward raises a flag that onAdClosed consumes. On close, the
 * user is rewarded when that flag was set, when formatValue is 1, or when the ad source's load
 * parameters set always_reward_user to 1. When a load fails with formatValue 2 and extra fill is
 * enabled, onAdFailed sets formatValue to 7 and reloads. loadAd then maps that value to an
 * interstitial request.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.ExtrasParams
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAdUnit(context: Context?, casId: String)
    : ScreenAdController(context, casId, AdFormat.REWARDED) {

    var rewardListener: OnRewardEarnedListener? = null
    /**
     * Null until remote configuration supplies rewarded_extra_fill; while null, onAdFailed uses
     * CAS.settings.allowInterstitialAdsWhenVideoCostAreLower instead.
     */
    var extraFillEnabled: Boolean? = null

    // AdFormat value of the current load; 7 requests the interstitial fallback.
    var formatValue: Int = 2
    val rewardEarned = AtomicBoolean(false)

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override fun onAdClosed(ad: MediationAd) {
        // The earned flag is taken and cleared on each close, so it counts for this ad only.
        val earned = rewardEarned.getAndSet(false)
        val info = impression
        // Without a recorded impression no reward is given, but the base close handling still
        // runs.
        if (info != null) {
            if (earned || formatValue == 1) {
                rewardUser(info, ad)
            } else {
                val settings = (ad.extras as? ExtrasParams)?.source
                val params = settings?.loadParams()
                if (params != null && params.getIntParameter("always_reward_user", 0) == 1) {
                    if (CAS.settings.debugMode) {
                        val sourceName = if (ad.sourceId == AdSourceId.CUSTOM)
                            ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                        Log.d("CAS.AI", getLogTag() + " > " + sourceName
                                + ": Remote config allows rewarding the user")
                    }
                    rewardUser(info, ad)
                }
            }
        }
        super.onAdClosed(ad)
    }

    fun rewardUser(info: AdContentInfoImpl, ad: MediationAd) {
        // Returns early when checkAndSetFlag(4) yields true; ScreenAdLifecycle also calls it on
        // the impression to block the reward.
        if (info.checkAndSetFlag(4)) return

        if (CAS.settings.debugMode) {
            val sourceName = if (ad.sourceId == AdSourceId.CUSTOM)
                ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.v("CAS.AI", getLogTag() + " > " + sourceName
                    + ": User Earned Reward")
        }
        // The analytics event is sent through CASHandler.work only when createEvent returns
        // non-null.
        info.initServices.analytics.createEvent(5)?.run {
            setContent(info)
            CASHandler.work(this)
        }
        // Exceptions from the listener or callback are caught and logged, so they cannot break the
        // close flow in onAdClosed.
        try {
            rewardListener?.onUserEarnedReward(info)
            adCallback?.onComplete()
        } catch (t: Throwable) {
            Log.e("CAS.AI", getLogTag() + ": On User earned reward" + ExceptionFormatter.format(t, StringBuilder(": ")))
        }
    }

    override fun onAdFailed(error: AdError) {
        // Errors with code 9 never trigger the fallback. The retry reuses loadCallback, and the
        // early return keeps super from reporting this failure.
        if (formatValue == 2 && error.code != 9
                && (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)) {
            Log.i("CAS.AI", getLogTag() + ": Try load Interstitial Ad for Rewarded")
            formatValue = 7
            load(null, loadCallback)
            return
        }
        super.onAdFailed(error)
    }

    override fun loadAd(format: AdFormat) {
        // Example: after the fallback sets formatValue to 7, the next load requests INTERSTITIAL
        // and formatValue becomes that format's value. Any value other than 1 or 7 loads the
        // format passed in.
        val loadFormat = when (formatValue) {
            1 -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        formatValue = loadFormat.value
        super.loadAd(loadFormat)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized()) {
            val fill = mainAdapter.getConfig().getBooleanParameter("rewarded_extra_fill")
            if (fill != null) {
                extraFillEnabled = fill
                if (CAS.settings.debugMode) {
                    Log.d("CAS.AI", "${getLogTag()}: Extra fill interstitial ad enabled = $fill by remote configuration")
                }
            }
        }
    }

    override fun handleError(e: AdError?) {
        // With formatValue 1 the error is reported under INTERSTITIAL, and adRequest.format is
        // then set back to REWARDED.
        if (formatValue == 1) {
            adRequest.format = AdFormat.INTERSTITIAL
            adRequest.reportMainError(e)
            adRequest.format = AdFormat.REWARDED
        } else {
            adRequest.reportMainError(e)
        }
    }

    /**
     * Rewarded reloads get no interval delay, unlike InterstitialAdUnit.
     */
    override fun getLoadDelay(): Int = 0

    override fun releaseAd(fullRelease: Boolean) {
        super.releaseAd(fullRelease)
        // The reward listener is dropped on every release, whether full or not.
        rewardListener = null
    }
}
