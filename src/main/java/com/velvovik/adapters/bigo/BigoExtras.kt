/*
 * Helpers the Bigo loaders share: the JSON extras of a request and the mapping of Bigo errors to
 * SDK errors.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * Extra data the Bigo loaders send with a request: the mediation that asks and its floor.
 */
internal fun createExtras(request: MediationAdUnitRequest): String {
    return JSONObject()
        .put("mediationName", "CAS")
        .put("mediationVersion", CAS.getSDKVersion())
        .put("floor", request.floor)
        .toString()
}

internal fun sg.bigo.ads.api.AdError.toCASError(): AdError {
    // No fill and not initialised map to the SDK's own errors, and a missing activity maps to code
    // 13 with Bigo's message. Any other code becomes code 0, with Bigo's code added to the
    // message.
    return when (code) {
        sg.bigo.ads.api.AdError.ERROR_CODE_NO_FILL -> AdError.NO_FILL
        sg.bigo.ads.api.AdError.ERROR_CODE_UNINITIALIZED -> AdError.NOT_INITIALIZED
        sg.bigo.ads.api.AdError.ERROR_CODE_ACTIVITY_MISSING -> AdError(13, message)
        else -> AdError(0, "$message Code: $code")
    }
}
