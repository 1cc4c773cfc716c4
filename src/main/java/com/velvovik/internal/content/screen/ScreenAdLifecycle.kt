/*
 * Static hooks that watch activity changes while a screen ad is active and fail the ad when its
 * activity goes away without a dismiss callback. onActivityChanged cancels any pending timeout and
 * records the first activity seen that is not the ad's own. On a later switch to a different
 * activity, it may block the reward and schedule a timeout. startImpressionTimeout keeps one job
 * in the shared ScreenAdController.pendingJob, replacing the previous one. onImpressionTimeout
 * acts only if that controller is still activeAd and still has a currentAd.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.ImageLoader
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal sealed class ScreenAdLifecycle {
    companion object {

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun onActivityChanged(activity: Activity) {
            // Every activity change cancels the outstanding timeout first, so a job survives only
            // if this call schedules a new one.
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = null
            val ad = ScreenAdController.activeAd ?: return
            val info = ad.impression ?: return

            val checkClass = activity::class.java
            val launched = checkClass == ad.activityClass
            val latestClass = ad.lastActivityClass
            // The first activity seen that is not the ad's own class is stored and never replaced
            // here; later changes are compared against it.
            if (latestClass == null) {
                if (!launched) {
                    ad.lastActivityClass = checkClass
                }
            } else if (checkClass != latestClass) {
                val adUnit = ad.adRequest.unit

                // Units labelled "Core" are skipped
                if (adUnit != null && adUnit.label.startsWith("Core")) return

                // True only when single-task mode is on, the activity came from a launcher intent
                // and its launchMode is singleTask; getActivityInfo is why NameNotFoundException
                // is declared.
                val singleTaskActivityLaunched = (AppServices.isSingleTaskEnabled()
                        && activity.intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
                        && ImageLoader.getActivityInfo(activity, 0).launchMode ==
                        ActivityInfo.LAUNCH_SINGLE_TASK)
                if (singleTaskActivityLaunched) {
                    Log.w("CAS.AI", "${ad.getLogTag()}: Launch single task ${checkClass.name}")
                    if (info.initServices.params.getFlagParameter("no_reward_abuse_restart")) {
                        Log.w("CAS.AI", "${ad.getLogTag()}: Block user reward for Restart Single task activity abuse")
                        info.checkAndSetFlag(4)
                    }
                } else if (!launched || !info.initServices.params.getFlagParameter("screenad_break_osaa")) {
                    return
                }
                // A set 0x10 bit in the impression flags also skips scheduling.
                if (info.flags and 0x10 != 0) {
                    return
                }

                // Delayed check for a screen ad that was closed without the dismiss callback.
                startImpressionTimeout(info.initServices.params.getIntParameter("screenad_break_dfc", 1500),
                    if (singleTaskActivityLaunched) 1 else 2, ad)
            }
        }

        @JvmStatic
        fun startImpressionTimeout(timeout: Int, code: Int, ad: ScreenAdController) {
            if (AppServices.isImpressionLogEnabled() && CAS.settings.debugMode) {
                if (timeout <= 0) {
                    Log.v("CAS.AI", "${ad.getLogTag()}: Impression ad timeout #$code disabled by remote config")
                } else {
                    Log.v("CAS.AI", "${ad.getLogTag()}: Impression ad timeout #$code began $timeout ms")
                }
            }
            // Zero or negative disables scheduling, and any existing pendingJob is left untouched.
            if (timeout <= 0) return

            // The weak reference keeps the posted job from holding the controller in memory until
            // it fires.
            val adRef = WeakReference(ad)
            ScreenAdController.pendingJob?.cancelJob()
            ScreenAdController.pendingJob = CASHandler.post(timeout) {
                onImpressionTimeout(adRef, code)
            }
        }

        @JvmStatic
        fun onImpressionTimeout(adRef: WeakReference<ScreenAdController>, code: Int) {
            val ad = adRef.get()
            // Identity checks drop the timeout if the controller was collected or another ad
            // became active in the meantime.
            if (ad === null || ad !== ScreenAdController.activeAd) return
            val instance = ad.currentAd ?: return
            // Example: code 1 from a single-task relaunch reports AdError 13, code 2 from the
            // default path reports code 0, and unknown codes return without reporting.
            val error: AdError = when (code) {
                1 -> AdError(13, "Ad Activity destroyed due to launcher activity restart")
                2 -> AdError(0, "Ad Activity was destroyed, but the dismiss callback was not triggered")
                3 -> AdError(0, "An unhandled error occurred, please check the logs for details")
                else -> return
            }
            ad.onAdFailedToShow(instance, error)
        }
    }
}
