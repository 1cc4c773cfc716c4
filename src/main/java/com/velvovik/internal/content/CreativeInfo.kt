/*
 * Parses a JSON string into a read-only description of an ad unit group. Missing keys fall back to
 * defaults: an empty string for text fields, 0 for integers and 0.0 for cpm. Malformed JSON makes
 * the constructor throw JSONException.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class CreativeInfo(json: String) : AdUnitGroup {

    override val sourceName: String
    val sourceCode: Int

    override val format: AdFormat
    override val sourceUnitId: String
    override val creativeId: String?

    override val cpm: Double

    override val revenuePrecision: Int

    init {
        val obj = JSONObject(json)
        sourceName = obj.optString("source")
        sourceCode = obj.optInt("sourceCode")
        // formatCode values from 0 to 6 map to formats, and any other value, including a missing
        // key, becomes BANNER.
        format = when (obj.optInt("formatCode")) {
            0 -> AdFormat.BANNER
            1 -> AdFormat.INTERSTITIAL
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            4 -> AdFormat.NATIVE
            5 -> AdFormat.MEDIUM_RECTANGLE
            6 -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }
        sourceUnitId = obj.optString("unit")
        // Null when the "creative" key is absent; any other value is kept in its string form.
        creativeId = obj.opt("creative")?.toString()
        cpm = obj.optDouble("cpm", 0.0)
        revenuePrecision = obj.optInt("precision", 0)
    }

    override val unitLabel: String?
        get() = null
    val sourceLabel: String
        get() = "custom"
}
