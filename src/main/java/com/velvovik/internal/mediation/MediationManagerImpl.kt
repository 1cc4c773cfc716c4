/*
 * Implements the public mediation manager on top of one interstitial unit and one rewarded unit,
 * plus a bitmask of enabled ad types. Both units report load events to one shared event handler,
 * which is wired in the constructor. Changing an ad type's bit also drives the matching unit:
 * setting it turns autoload on, and clearing it destroys the unit. App-return ads, the skip flag,
 * demo mode and last-page content are handed off to the interstitial unit or to process-wide
 * objects, not kept here.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log

import com.velvovik.internal.content.screen.InterstitialAdUnit
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class MediationManagerImpl(
    enabledFlags: Int,
    @JvmField val managerId: String
) : MediationManager {

    /**
     * A bitmask of ad type flags, read by isEnabled and changed by setEnabled. With flags 6, a
     * type flag of 4 gives 6 and 4 = 4, so the type is enabled. With flags 2 the same check gives
     * 0, so it is not.
     */
    @JvmField
    var enabledAdTypesFlags = enabledFlags

    /**
     * Current ad load listener handler. Will receive all ad load events
     * from [interstitialScreen] and [rewardedScreen].
     */
    @JvmField
    val loadEventHandler = CASEvent<AdLoadCallback>()

    @JvmField
    val interstitialScreen = InterstitialAdUnit(null, managerId)

    @JvmField
    val rewardedScreen = RewardedAdUnit(null, managerId)

    /**
     * Property initializers run in declaration order, so loadEventHandler already exists when both
     * units are given it here.
     */
    init {
        interstitialScreen.setLoadListeners(loadEventHandler)
        rewardedScreen.setLoadListeners(loadEventHandler)
    }

    override fun getManagerID(): String = managerId

    override fun getOnAdLoadEvent(): CASEvent<*> = loadEventHandler

    override fun isEnabled(type: AdType): Boolean = (enabledAdTypesFlags and type.toFlag()) == type.toFlag()

    /**
     * Setting a bit ORs it in, and clearing one ANDs with its inverse. Only the flags that contain
     * the interstitial or rewarded bits touch a unit. The other types only change the mask.
     */
    override fun setEnabled(type: AdType, value: Boolean) {
        val adTypeFlag = type.toFlag()
        enabledAdTypesFlags = if (value) enabledAdTypesFlags or adTypeFlag
        else enabledAdTypesFlags and adTypeFlag.inv()

        // Interstitial flag
        if ((adTypeFlag and 2) == 2) {
            if (value) {
                // Loading mode 5 enables the unit without passing true to setAutoloadEnabled.
                interstitialScreen.setAutoloadEnabled(
                    CAS.settings.loadingMode != 5
                )
            } else {
                // Clearing the flag destroys the unit rather than just pausing autoload.
                interstitialScreen.destroy()
            }
        }
        // Rewarded flag
        if ((adTypeFlag and 4) == 4) {
            if (value) {
                // This follows the same loading-mode rule as the interstitial branch above.
                rewardedScreen.setAutoloadEnabled(
                    CAS.settings.loadingMode != 5
                )
            } else {
                rewardedScreen.destroy()
            }
        }
    }

    /**
     * The callback goes into the same adCallback field that showInterstitial overwrites. A later
     * manual show therefore replaces this callback.
     */
    override fun enableAppReturnAds(callback: AdCallback) {
        interstitialScreen.adCallback = callback
        interstitialScreen.autoShowEnabled = true
    }

    /**
     * Only auto show is turned off. The callback set by enableAppReturnAds stays on the unit.
     */
    override fun disableAppReturnAds() {
        interstitialScreen.autoShowEnabled = false
    }

    override fun skipNextAppReturnAds() {
        // This sets the flag on the shared app-return handler, not on this manager's interstitial
        // unit.
        AppServices.appReturnHandler.skipNextAd = true
        if (CAS.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "Return to app Ad: The next ad will be skip")
    }

    override fun isDemoAdMode(): Boolean = AppServices.isDemoMode()

    /**
     * This is read through ScreenAdController itself, not through this manager's units, so it is
     * not limited to this manager's ads.
     */
    override fun isFullscreenAdVisible(): Boolean = ScreenAdController.activeAd != null

    override fun isInterstitialReady(): Boolean = interstitialScreen.isReadyToShow

    override fun loadInterstitial() {
        interstitialScreen.startLoad(null, 0)
    }

    /**
     * Each show replaces the unit's callback, so only the most recent caller's callback is kept.
     */
    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        interstitialScreen.adCallback = callback
        interstitialScreen.show(activity, false)
    }

    override fun isRewardedAdReady(): Boolean = rewardedScreen.isReadyToShow

    override fun loadRewardedAd() {
        rewardedScreen.startLoad(null, 0)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedScreen.adCallback = callback
        rewardedScreen.show(activity, false)
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        var currentData = content
        // Content with an empty destination URL is logged and stored as null. Storing null clears
        // any content set earlier.
        if (currentData != null && currentData.destinationURL.isEmpty()) {
            Log.println(Log.ERROR, "CAS.AI",
                "${AppServices.logTag}: Last Page Ad should always have a non-empty destination URL. " +
                        "Please fill ad fields and try again to apply the content."
            )
            currentData = null
        }
        MainAdapterRegistry.lastPageAdContent = currentData
    }

    override fun getLastPageAdContent(): LastPageAdContent? = MainAdapterRegistry.lastPageAdContent
}
