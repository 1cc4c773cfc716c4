package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdapterInfo

/**
 * Extras of a loaded ad: the request parameters plus the unit label, source tag and source the ad
 * was loaded for.
 */
internal class ExtrasParams(
    params: HashMap<String, Any>?,
    val unitLabel: String,
    val sourceTag: String,
    val source: AdapterInfo
) : ParamsStore(params)
