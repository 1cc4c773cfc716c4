/*
 * Base class for mediation ad requests. It supplies context, privacy, targeting and test mode from
 * AppServices, and merges global parameter keys with those of the assigned unit. It also serves as
 * its own timeout job: when jobHandler fires it, run reports AdError.TIMEOUT. Every failure goes
 * through onFailure, which logs the failure and cancels any pending timeout.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal abstract class AdRequestBase(casId: String) : ParamsStore(null),
    CASJob, MediationAdRequest {

    final override var casId = casId

    var unit: MediationUnitInfo? = null

    /**
     * Returns an empty label until a unit is assigned.
     */
    final override fun getUnitLabel(): String = unit?.label ?: ""

    final override var timestamp = 0L
    final override var jobHandler: Handler? = null

    /**
     * Stays 0 until timestamp is set. For example, a timestamp of 1000 read at time 1500 gives 500
     * ms.
     */
    val elapsedMillis: Long
        get() = if (timestamp > 0) System.currentTimeMillis() - timestamp else 0L

    final override fun getContextService(): ContextService = AppServices.contextService

    final override fun getPrivacy(): MediationUserPrivacy = AppServices.privacy

    override fun getTargeting(): MediationTargeting = AppServices.targeting

    final override fun getUiContext(): Activity? = AppServices.contextService.activityOrNull

    /**
     * With no current activity, this reports a failure with code 13 through the overridable
     * onFailure before returning null.
     */
    final override fun requireUIContext(): Activity? {
        val activity = uiContext
        if (activity != null) return activity
        onFailure(AdError(13))
        return null
    }

    final override fun getContext(): Application = AppServices.contextService.application

    /**
     * Returns the union of both key sets, or whichever one is non-null, or null when both are
     * absent. For example, {a,b} and {b,c} give {a,b,c}.
     */
    final override fun getParameterKeys(): Set<String>? {
        val globalKeys = super.getParameterKeys()
        val localKeys = unit?.getParameterKeys()
        return when {
            localKeys == null -> globalKeys
            globalKeys == null -> localKeys
            else -> globalKeys.plus(localKeys)
        }
    }

    final override val isTestRequest: Boolean
        get() = AppServices.isTestMode()

    final override val isJobActive: Boolean
        get() = jobHandler != null

    final override fun cancelJob() {
        // Removes only callbacks posted with this request as the Runnable.
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }

    final override fun run() {
        // Cleared first, so isJobActive is already false when onFailure calls cancelJob.
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    override fun onFailure(error: AdError) {
        // Codes 10 and 8 and ContentLoadError log at WARN, which is above DEBUG and so is always
        // printed. All other errors log at VERBOSE and appear only in debug mode.
        val level = if (error.code == 10 || error.code == 8 || error is ContentLoadError)
            Log.WARN else Log.VERBOSE
        if (level > Log.DEBUG || CAS.settings.debugMode)
            Log.println(level, "CAS.AI", logTag + ": Failed: " + error + " [" + elapsedMillis + " ms]")
        cancelJob()
    }
}
