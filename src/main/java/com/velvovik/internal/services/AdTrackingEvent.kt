package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.EventParams
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

/**
 * A problem worth tracking, reported in debug mode as one JSON line. Reasons: 4 "Core" unit
 * failed with code 10, 8 bid response failed, 16 content or render failure, 32 revenue fell by
 * more than 20%, 64 revenue undisclosed, 128 show failed with code 0. [extra] is the unit, or an
 * Int detail code.
 */
internal class AdTrackingEvent(
    private val reason: Int,
    private val casId: String,
    private val error: AdError?,
    private val sourceId: Int,
    private val format: AdFormat,
    private val extra: Any?
) : Runnable {

    override fun run() {
        // Outside debug mode the event is dropped without building anything.
        if (!CAS.settings.debugMode) return
        val params = EventParams().openScope(3, "{")
        params.key("reason").number(reason)
        params.key("cas_id").value(casId)
        params.key("source").number(sourceId)
        params.key("format").value(format.label)
        // The error key is written only when an error is given.
        if (error != null) params.key("error").value(error.toString())
        // An extra of any other type, or null, is left out.
        when (extra) {
            is MediationUnitInfo -> params.key("unit").value(extra.identifier)
            is Int -> params.key("code").number(extra)
        }
        Log.println(Log.DEBUG, "CAS.AI", "Service: Track " + params.closeScope("}", 3, 5).builder)
    }
}
