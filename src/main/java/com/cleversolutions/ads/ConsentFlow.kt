package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.AppServices

/**
 * Options of the user consent flow shown before ads initialize.
 */
class ConsentFlow {
    var isEnabled = true
    /**
     * With no listener the dismissal status goes unheard.
     */
    var dismissListener: OnDismissListener? = null
    var forceTesting = false
    /**
     * When null, show() uses the current activity.
     */
    var uiContext: Activity? = null
    var privacyPolicyUrl: String? = null

    /**
     * Geography used while testing; 1 is the EEA.
     */
    var debugGeography = 1

    /**
     * Shows the consent flow now, on [uiContext] or else the current activity; the
     * [dismissListener] hears the status.
     */
    fun show() {
        // Shows every time it is called, independent of tryAutoShow in CAS.buildManager.
        AppServices.consentFlowController.showFlow(this, true, false)
    }

    fun interface OnDismissListener {
        /**
         * Status 3 obtained, 4 not required, 5 unavailable, 10 internal error, 11 no internet,
         * 12 no UI context, 13 another dialog already shown.
         */
        fun onConsentFlowDismissed(status: Int)
    }
}
