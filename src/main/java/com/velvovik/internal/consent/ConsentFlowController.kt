/*
 * Runs one consent request from start to its final status. tryAutoShow uses up the single pending
 * ConsentFlow and schedules showFlow on the main thread. showFlow picks a ConsentPlatform, stores
 * it in platform and runs it on the main handler: the Google User Messaging Platform via
 * ConsentFactory when consentPlatform is 2 and the class is present, otherwise GdprConsentDialog.
 * A platform finishes through postStatus, which frees the slot and defers applyStatus. applyStatus
 * maps the status, records lastStatus, reports it and resumes pending SDK init if services are not
 * ready yet. While platform is set, any other showFlow call is refused with status 13.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.main.InitServices
import com.velvovik.internal.main.ServicesListener
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

internal class ConsentFlowController : DebugUnit, ServicesListener {

    /**
     * Chooses the dialog that showFlow builds: 0 shows none, 2 tries Google UMP first, and any
     * other value goes straight to the simple GDPR dialog. Remote config can override it, and
     * ConsentPlatform.fallbackToGdpr sets it to 1.
     */
    var consentPlatform = 2

    /**
     * Active platform, or null when no dialog is in progress. ConsentPlatform checks identity
     * against this field, so an instance that is no longer stored here stops acting.
     */
    var platform: ConsentPlatform? = null

    var presented = false

    var lastStatus = 0
    /**
     * Starts with a default ConsentFlow so that automatic showing can happen once. Both
     * tryAutoShow and showFlow clear it, and GdprConsentDialog reads whether it is still set.
     */
    var pendingFlow: ConsentFlow? = ConsentFlow()

    override fun getLogTag(): String =
        "Consent Flow"

    override fun readConfig(services: InitServices) {
        val config = services.config.remoteConfig ?: return
        // A missing key keeps the current value as the default.
        consentPlatform = config.optInt("consentPlatform", consentPlatform)
    }

    fun tryAutoShow(): Boolean {
        // The flow is used up before the enabled check, so a disabled flow also ends automatic
        // showing and later calls return false.
        val flow = pendingFlow ?: return false
        pendingFlow = null
        if (!flow.isEnabled) {
            return false
        }
        // Consent platform 0 shows no dialog
        if (consentPlatform == 0) {
            // Nothing is shown; the recorded status is 5 ("unavailable") when GDPR applies and 4
            // ("not required") otherwise.
            lastStatus = if (AppServices.consentInfo.isAppliesGDPR()) {
                5
            } else {
                4
            }
            reportStatus(lastStatus, flow.dismissListener)
            return false
        }
        if (AppServices.isTestingForced()) {
            flow.forceTesting = true
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: Presented automatically")
        }
        presented = true
        // The start is deferred to the main thread, so true means a dialog was scheduled, not that
        // it has appeared.
        CASHandler.main {
            startFlow(flow)
        }
        return true
    }

    private fun startFlow(flow: ConsentFlow) {
        showFlow(flow, false, true)
    }

    /**
     * autoShow is copied onto the platform. A retryable request gets 3 attempts for status 11;
     * otherwise reopenOnResume is set only when the flow has no UI context.
     */
    fun showFlow(flow: ConsentFlow, autoShow: Boolean, retryable: Boolean) {
        pendingFlow = null
        // A second request is rejected with 13 to its own listener, and the active platform keeps
        // running.
        if (platform != null) {
            reportStatus(13, flow.dismissListener)
            return
        }
        if (consentPlatform == 0) {
            // postStatus also clears platform and presented. When its posted task runs, lastStatus
            // is set again from mapStatus(5), after the direct report below.
            postStatus(5, null)
            lastStatus = if (AppServices.consentInfo.isAppliesGDPR()) {
                5
            } else {
                4
            }
            reportStatus(lastStatus, flow.dismissListener)
            return
        }

        // Unless bit 0 of AppServices.flags is set, a flow carrying a UI context is handed to
        // ShowFlowTask on the handler and this call ends.
        if (AppServices.flags.and(1) != 1) {
            flow.uiContext?.let { uiContext ->
                CASHandler.post(ShowFlowTask(uiContext, flow, autoShow, retryable))
                return
            }
        }
        val application = AppServices.activityTracker.application
        // With no Application the request fails with 12: it is posted to clear state and reported
        // to the flow's listener.
        if (application == null) {
            postStatus(12, null)
            reportStatus(12, flow.dismissListener)
            return
        }
        var newPlatform: ConsentPlatform? = null
        if (consentPlatform == 2) {
            // The class is looked up by name, so a build without UMP is not an error. A
            // ConsentFactory exception is logged and the code falls through to the GDPR dialog.
            val umpClass = AdLayoutUtils.findClass("com.google.android.ump.UserMessagingPlatform")
            if (umpClass != null) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: Create Google User Messaging platform")
                }
                try {
                    newPlatform = ConsentFactory.createConsentFlow(application)
                } catch (e: Exception) {
                    Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Failed: $e")
                }
            }
            if (newPlatform == null) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: Google User Messaging platform not included in build")
                }
            }
        }
        if (newPlatform == null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: Create Simple GDPR platform")
            }
            newPlatform = GdprConsentDialog()
        }
        // The platform is stored in platform before it runs, because ConsentPlatform.run returns
        // early for any instance that is not the stored one.
        newPlatform.apply {
            this.autoShown = autoShow
            uiActivity = flow.uiContext
            dismissListener = flow.dismissListener
            privacyPolicyUrl = flow.privacyPolicyUrl
            debugGeography = flow.debugGeography
            isForceTesting = flow.forceTesting
            if (retryable) {
                retryCount = 3
            } else {
                reopenOnResume = flow.uiContext == null
            }
            platform = this
            presented = true
            CASHandler.main(this)
        }
    }

    /**
     * Clears the active slot at once so a new showFlow is allowed, then processes the status later
     * on the handler.
     */
    fun postStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        platform = null
        presented = false
        CASHandler.post {
            applyStatus(status, this, listener)
        }
    }

    /**
     * Logs a readable status name in debug mode. The listener is always called on the main thread,
     * and a null listener only gets the log line.
     */
    fun reportStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        if (CAS.settings.debugMode) {
            val name = when (status) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                11 -> "no internet connection"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            }
            Log.println(Log.DEBUG, "AdsSdk", "$logTag: Status: $name")
        }
        if (listener == null) return

        CASHandler.main {
            notifyDismissed(this, listener, status)
        }
    }

    private companion object {

        private fun applyStatus(
            status: Int,
            controller: ConsentFlowController,
            listener: ConsentFlow.OnDismissListener?
        ) {
            // The listener receives the mapped code, which can differ from the platform's raw
            // status. While services are not ready, pending init resumes only after consent
            // resolves.
            val safeStatus = AppServices.consentInfo.mapStatus(status)
            controller.lastStatus = safeStatus
            controller.presented = false
            controller.reportStatus(safeStatus, listener)
            if (AppServices.isServicesReady()) return
            AdLayoutUtils.resumeInit(AppServices.pendingInit)
        }

        private fun notifyDismissed(
            controller: ConsentFlowController,
            listener: ConsentFlow.OnDismissListener, code: Int
        ) {
            // An exception from the app's listener is logged here instead of propagating into the
            // main handler.
            try {
                listener.onConsentFlowDismissed(code)
            } catch (e: Throwable) {
                val error = ExceptionFormatter.format(e, StringBuilder(": "))
                Log.println(Log.ERROR, "AdsSdk", "${controller.logTag}: On dismiss listener$error")
            }
        }
    }

}
