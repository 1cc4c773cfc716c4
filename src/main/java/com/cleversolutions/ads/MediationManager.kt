/*
 * Controls one manager id's interstitial, rewarded and app-return ads, and stores the last-page ad
 * content for reading back.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

interface MediationManager {
    fun getManagerID(): String

    fun getOnAdLoadEvent(): CASEvent<*>

    fun isEnabled(type: AdType): Boolean

    /**
     * CAS.buildManager calls this with true for enabled interstitial and rewarded types, either at
     * once or after the consent flow.
     */
    fun setEnabled(type: AdType, value: Boolean)

    /**
     * ExampleActivity passes an AdPaidCallback here, so it also hears revenue events.
     */
    fun enableAppReturnAds(callback: AdCallback)

    fun disableAppReturnAds()

    fun skipNextAppReturnAds()

    fun isDemoAdMode(): Boolean

    fun isFullscreenAdVisible(): Boolean

    fun isInterstitialReady(): Boolean

    fun loadInterstitial()

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun isRewardedAdReady(): Boolean

    fun loadRewardedAd()

    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    fun setLastPageAdContent(content: LastPageAdContent?)

    fun getLastPageAdContent(): LastPageAdContent?
}
