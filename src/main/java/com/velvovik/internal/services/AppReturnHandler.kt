package com.velvovik.internal.services

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.screen.ScreenAdController
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shows a screen ad when the app returns to the foreground, for the controllers that turned
 * auto show on.
 */
internal class AppReturnHandler {

    private val controllers = CopyOnWriteArrayList<ScreenAdController>()

    /** The next return to the app shows no ad. */
    @Volatile
    @JvmField
    var skipNextAd = false

    /** No ad is shown on return before this time in milliseconds. */
    @Volatile
    @JvmField
    var showBlockedUntil = 0L

    fun changeScreenAdsToShow(controller: ScreenAdController, show: Boolean) {
        // addIfAbsent keeps each controller in the list once.
        if (show) controllers.addIfAbsent(controller) else controllers.remove(controller)
    }

    fun onAppReturned(activity: Activity) {
        // Only the first controller shows. With none registered, a pending skipNextAd stays set
        // for a later return.
        val controller = controllers.firstOrNull() ?: return
        if (skipNextAd) {
            skipNextAd = false
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Return to app Ad: Skipped once")
            }
            return
        }
        // The skip flag is used up even when this check would block the show. No ad shows while
        // blocked or while another screen ad is active.
        if (System.currentTimeMillis() < showBlockedUntil || ScreenAdController.activeAd != null) return
        controller.show(activity, true)
    }
}
