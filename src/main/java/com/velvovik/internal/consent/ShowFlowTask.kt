package com.velvovik.internal.consent

import android.app.Activity
import com.velvovik.internal.services.AppServices
import com.cleversolutions.ads.ConsentFlow

/**
 * Carries a flow with a UI context on to ConsentFlowController.showFlow. The UI context becomes the
 * tracked activity first, and its application is registered, so a flow shown before the SDK is
 * initialized still finds both. Flag bit 1 is held while the flow is shown, so showFlow does not
 * hand it over here again.
 */
internal class ShowFlowTask(
    private val uiContext: Activity,
    private val flow: ConsentFlow,
    private val autoShow: Boolean,
    private val retryable: Boolean
) : Runnable {

    override fun run() {
        val tracker = AppServices.activityTracker
        tracker.register(uiContext.application)
        tracker.attachActivity(uiContext)
        // Bit 1 is set before showFlow and cleared in finally, so an exception does not leave it
        // set.
        AppServices.flags = AppServices.flags or 1
        try {
            AppServices.consentFlowController.showFlow(flow, autoShow, retryable)
        } finally {
            // Only bit 1 is cleared; other flag bits are kept.
            AppServices.flags = AppServices.flags and 1.inv()
        }
    }
}
