/*
 * Base class for consent dialog implementations, run as a Runnable on the main handler. The
 * controller copies the flow settings into the fields and stores the instance as its platform. run
 * calls prepare first, then showDialog once show has set showing. Every entry point checks that
 * the controller still holds this instance, so a replaced or finished platform does nothing.
 * complete routes results: status 12 with reopenOnResume waits for the next resumed Activity,
 * status 11 retries after 1000 ms while attempts remain, and any other status ends through
 * postStatus.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

internal abstract class ConsentPlatform : Runnable {
    var autoShown = false
    var isForceTesting = false
    /**
     * Attempts left for status 11. A retry happens only while the count is above 1, so 3 gives two
     * retries: 3→2 and 2→1, then 1 finishes.
     */
    var retryCount = 0
    var privacyPolicyUrl: String? = null
    var uiActivity: Activity? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var showing = false
    /**
     * When true, status 12 does not end the flow; onActivityResumed runs it again on the next new
     * Activity.
     */
    var reopenOnResume = true
    /**
     * GdprConsentDialog maps 1 to consentInfo.fallbackStatus and any other value to status 4 when
     * testing or when no regulation is known.
     */
    var debugGeography = 1

    /**
     * Acts only for the active platform. A GdprConsentDialog ends with 10 rather than replacing
     * itself. Otherwise consentPlatform becomes 1 so later showFlow calls skip UMP, every setting
     * is copied, and the fallback is registered before running, because run checks identity.
     */
    fun fallbackToGdpr() {
        val controller = AppServices.consentFlowController
        if (controller.platform != this) return
        if (this is GdprConsentDialog) {
            controller.postStatus(10, dismissListener)
            return
        }
        controller.consentPlatform = 1
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: Create Simple GDPR platform")
        }
        val fallback = GdprConsentDialog()
        fallback.dismissListener = this.dismissListener
        fallback.uiActivity = uiActivity
        fallback.privacyPolicyUrl = privacyPolicyUrl
        fallback.reopenOnResume = reopenOnResume
        fallback.autoShown = autoShown
        fallback.isForceTesting = isForceTesting
        fallback.debugGeography = debugGeography
        fallback.retryCount = retryCount
        controller.platform = fallback
        fallback.run()
    }

    abstract fun prepare()

    abstract fun showDialog()

    /**
     * showing is set before showDialog so that a later run from a retry or resume goes to
     * showDialog instead of prepare. Any failure completes with 10.
     */
    fun show() {
        showing = true
        try {
            showDialog()
        } catch (e: Throwable) {
            val error = ExceptionFormatter.format(e, StringBuilder(": "))
            Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Show failed$error")
            complete(10)
        }
    }

    override fun run() {
        val controller = AppServices.consentFlowController
        // A stale instance, after completion or a fallback swap, exits here.
        if (controller.platform != this) return
        try {
            if (showing) {
                showDialog()
            } else {
                prepare()
            }
        } catch (e: Throwable) {
            val error = ExceptionFormatter.format(e, StringBuilder(": "))
            Log.println(
                Log.ERROR,
                "AdsSdk",
                "Consent Flow: " + (if (showing) "Show failed" else "Prepare failed") + error
            )
            complete(10)
        }
    }

    /**
     * Only the controller's active platform may finish; the calls from resolveActivity rely on
     * this.
     */
    open fun complete(status: Int) {
        val controller = AppServices.consentFlowController
        if (controller.platform != this) return
        when (status) {
            12 -> {
                if (reopenOnResume) {
                    uiActivity = null
                    return
                }
            }
            11 -> {
                // Retry later while attempts remain
                if (retryCount > 1 && AppServices.consentInfo.gdprStatus != 1) {
                    // Re-runs this platform 1000 ms later on the main handler without reporting
                    // anything.
                    retryCount--
                    CASHandler.main(1000, this)
                    return
                }
            }
        }
        // postStatus clears the controller's platform, so any later call on this instance returns
        // early.
        controller.postStatus(status, dismissListener)
        uiActivity = null
        dismissListener = null
    }

    fun onActivityResumed(activity: Activity) {
        // After status 12, uiActivity is null, so any resumed Activity reopens the dialog.
        if (reopenOnResume && activity != uiActivity) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "AdsSdk", "${AppServices.consentFlowController.logTag}: Open new dialog on Activity resumed")
            }
            uiActivity = activity
            run()
        }
    }

    /**
     * Prefers the stored Activity, then the tracker's current one. Each rejection completes with
     * 12 and returns null, so callers just return. A rejected Activity can be null, windowless or
     * destroyed, or a fullscreen ad can be visible. The accepted Activity is stored for retries.
     */
    fun resolveActivity(): Activity? {
        val activity = uiActivity ?: AppServices.activityTracker.activityOrNull
        if (activity == null) {
            Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Activity is null")
            complete(12)
            return null
        }
        if (activity.window == null) {
            Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Activity with null windows is passed in.")
            complete(12)
            return null
        }
        if (activity.isDestroyed) {
            Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Activity is destroyed")
            complete(12)
            return null
        }
        if (ScreenAdController.activeAd != null) {
            Log.println(Log.WARN, "AdsSdk", "Consent Flow: Fullscreen Ad is visible")
            complete(12)
            return null
        }
        uiActivity = activity
        return activity
    }
}
