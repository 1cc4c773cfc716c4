/*
 * Runs Google's User Messaging Platform consent flow and reports each outcome to the base class as
 * a numeric code through complete. prepare requests a consent-info update, and its success
 * callback calls the inherited show. showDialog either finishes early from the consent status,
 * shows a form already loaded, or loads a new one. Form dismissal and every UMP failure end in
 * complete, except two error messages that switch to fallbackToGdpr instead.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.services.AppServices
import com.cleversolutions.ads.android.CAS

internal class UmpConsentFlow(context: android.content.Context) : ConsentPlatform(),
    com.google.android.ump.ConsentForm.OnConsentFormDismissedListener,
    com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadFailureListener,
    com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener,
    com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener {

    private val consentInformation = com.google.android.ump.UserMessagingPlatform.getConsentInformation(context)

    /**
     * True only while a consent-info request is pending. It is set just before the request and
     * cleared in both update callbacks, so repeated prepare calls cannot start overlapping
     * requests.
     */
    private var updating = false
    /**
     * Holds a loaded form only while no UI activity was available to show it. It is cleared before
     * show, so each form instance is shown at most once.
     */
    private var form: com.google.android.ump.ConsentForm? = null

    override fun prepare() {
        if (updating) return
        // Without an activity the request is skipped silently and updating stays false.
        val activity = resolveActivity() ?: return

        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "Consent Flow: Request Consent info update")
        }

        val params = com.google.android.ump.ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(AppServices.privacy.underAgeStatus == 1)

        val testDeviceHashedId = CAS.settings.testDeviceIDs
        // Debug settings are attached only when testing is forced or at least one test device id
        // is set.
        if (isForceTesting || testDeviceHashedId.isNotEmpty()) {
            val debugSettings = com.google.android.ump.ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(isForceTesting)
            for (id in testDeviceHashedId) {
                debugSettings.addTestDeviceHashedId(id)
            }
            params.setConsentDebugSettings(debugSettings.build())
        }

        updating = true
        consentInformation.requestConsentInfoUpdate(activity, params.build(), this, this)
    }

    override fun showDialog() {
        val status = consentInformation.consentStatus
        // Checks run in a fixed order: NOT_REQUIRED, then no form available, then consent already
        // obtained. The last one is skipped while autoShown is true.
        if (status == com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            complete(4)
            return
        }
        if (!consentInformation.isConsentFormAvailable) {
            complete(5)
            return
        }
        if (!autoShown && status == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED) {
            complete(3)
            return
        }
        // Copied to a local value so the null check holds for the rest of this method.
        val form = form
        if (form != null) {
            val activity = uiActivity
            // With no activity, the cached form is kept for a later call and no new form is
            // loaded.
            if (activity != null) {
                this.form = null
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
                }
                form.show(activity, this)
            }
            return
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "Consent Flow: Load Consent form")
        }
        // Loading uses the application context; the result arrives in onConsentFormLoadSuccess or
        // onConsentFormLoadFailure.
        com.google.android.ump.UserMessagingPlatform.loadConsentForm(
            AppServices.contextService.application, this, this
        )
    }

    override fun onConsentInfoUpdateSuccess() {
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", AppServices.consentFlowController.logTag + ": Update Consent info success")
        }
        updating = false
        show()
    }

    override fun onConsentInfoUpdateFailure(error: com.google.android.ump.FormError) {
        updating = false
        handleFormError(error)
    }

    override fun onConsentFormLoadSuccess(form: com.google.android.ump.ConsentForm) {
        // Cached first, so that when no activity is available the form is kept for the next
        // showDialog call.
        this.form = form
        val activity = uiActivity ?: return
        this.form = null
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
        }
        form.show(activity, this)
    }

    override fun onConsentFormLoadFailure(error: com.google.android.ump.FormError) {
        handleFormError(error)
    }

    override fun onConsentFormDismissed(error: com.google.android.ump.FormError?) {
        when (consentInformation.consentStatus) {
            // An OBTAINED status counts as completion even if the form reported an error, which is
            // only logged.
            com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED -> {
                if (error != null) {
                    Log.println(Log.ERROR, "CAS.AI", AppServices.consentFlowController.logTag + ": Dismissed with error: " + error.message)
                }
                autoShown = false
                complete(3)
            }
            else -> {
                // For any other status, a dismissal without an error completes with 4; an error
                // goes through the usual error mapping.
                if (error == null)
                    complete(4)
                else
                    handleFormError(error)
            }
        }
    }

    private fun handleFormError(error: com.google.android.ump.FormError) {
        Log.println(Log.ERROR, "CAS.AI", AppServices.consentFlowController.logTag + ": " + error.message + " | Code " + error.errorCode)

        // INTERNAL_ERROR gives 10. INVALID_OPERATION gives 12 only for the exact message "Activity
        // is destroyed.", and 10 for other messages. INTERNET_ERROR and TIME_OUT give 11, and
        // every other code gives 10. The two message prefixes checked below switch to the GDPR
        // fallback instead.
        val code = when (error.errorCode) {
            com.google.android.ump.FormError.ErrorCode.INTERNAL_ERROR
            -> {
                if (error.message.startsWith("Invalid response from server")) {
                    fallbackToGdpr()
                    // The return skips complete, so the fallback path ends this flow without
                    // reporting a code.
                    return
                }
                10
            }
            com.google.android.ump.FormError.ErrorCode.INVALID_OPERATION
            -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else if (error.message.startsWith("Publisher misconfiguration: ")) {
                    fallbackToGdpr()
                    return
                } else {
                    10
                }
            }
            com.google.android.ump.FormError.ErrorCode.INTERNET_ERROR,
            com.google.android.ump.FormError.ErrorCode.TIME_OUT
            -> 11
            else
            -> 10
        }
        complete(code)
    }
}
