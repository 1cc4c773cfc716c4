package com.velvovik.mediation.api

import android.util.Log
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ExtrasParams
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

/**
 * Services the adapters reach without knowing the SDK internals.
 */
object MediationAdFactory {

    /**
     * Developer logs (request and response details) are on when the "CAS.AI" log tag is set to
     * verbose, e.g. with `adb shell setprop log.tag.CAS.AI VERBOSE`.
     */
    @get:JvmName("isDevLogsEnabledValue")
    val isDevLogsEnabled: Boolean
        get() = Log.isLoggable("CAS.AI", Log.VERBOSE)

    /**
     * Java-facing accessor. The property getter is renamed so its JVM name isDevLogsEnabled does
     * not clash with this function.
     */
    fun isDevLogsEnabled(): Boolean = isDevLogsEnabled

    fun getContextService(): ContextService = AppServices.contextService

    /**
     * New request of the format for the current manager, for a mediation that drives the load.
     */
    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest {
        // Bound to whichever CAS id the registry holds at call time.
        return MainAdapterRegistry.createRequest(format, MainAdapterRegistry.currentCasId)
    }

    /**
     * Request that loads the content of a won bid: a copy of the bid's request carrying the bid
     * response, reporting to the callback.
     */
    fun buildRequest(
        ad: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdContentRequest {
        // The cast throws ClassCastException for any request that is not an AdContentRequest.
        val contentRequest = (request as AdContentRequest).copyToNativeRequest()
        // A null bid response leaves whatever the copied request already carries.
        ad.bidResponse?.let { contentRequest.bidResponse = it }
        contentRequest.setLoadCallback(callback)
        return contentRequest
    }

    /**
     * Extras of an ad loaded through another mediation, labelled with its unit and source tag.
     */
    fun buildExtras(sourceId: Int, unitLabel: String, sourceTag: String): MediationParameters {
        // The adapter is looked up using sourceId as a registry index.
        return ExtrasParams(null, unitLabel, sourceTag, AdapterRegistry.getByIndex(sourceId))
    }

    /**
     * Sends a tracking URL; the callback is told once it has been sent.
     */
    fun fireTrackingURL(url: String, callback: MediationTrackingURLCallback?) {
        // The callback may be null when the caller needs no confirmation.
        TrackingRequest(url, callback).run()
    }
}
