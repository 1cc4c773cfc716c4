package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class TrackingRequest(
    var builder: Request.Builder?,
    private val logger: DebugUnit = AppServices,
    private var retryDelay: Int
) : Runnable, Callback {

    private var trackingCallback: MediationTrackingURLCallback? = null

    constructor(url: String, trackingCallback: MediationTrackingURLCallback? = null) : this(
        Request.Builder()
            .url(url)
            .addUserAgent(),
        retryDelay = 2000
    ) {
        this.trackingCallback = trackingCallback
    }

    /**
     * The builder is cleared before sending, so a repeated run is ignored until onFailure sets a
     * new builder for a retry.
     */
    override fun run() {
        val builder = builder ?: return
        this.builder = null
        builder.enqueue(this, logger)
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url
        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI", logger.logTag + ": " +
                        "Http response error from " + url.host + ": " + Log.getStackTraceString(e)
            )
        }

        // A retry happens only while the delay is between 1 and 150000 ms. The delay grows four
        // times per delayed retry (2000, 8000, 32000, 128000), so the next value, 512000, ends the
        // retries.
        retryDelay.let { delay ->
            if (delay in 1..150000) {
                builder = call.request().newBuilder()
                // While a connection is up the retry is posted after a delay; otherwise it waits
                // for the connection to return, keeping the same delay.
                if (AppServices.connectivity.isOnline()) {
                    CASHandler.post(delay, this)
                    retryDelay = delay * 4
                } else {
                    AppServices.connectivity.add(this)
                }
                return
            }
        }
        // Once retries are used up, success is still reported, so the callback always fires for a
        // URL.
        trackingCallback?.onTrackingURLSuccess(url.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url
        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI", logger.logTag + ": " +
                        "Http response " + response.code + " from " + url.host
            )
        }
        // The body is closed without being read so the connection can be released.
        response.body?.close()
        trackingCallback?.onTrackingURLSuccess(url.toString())
    }
}
