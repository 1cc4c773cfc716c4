package com.velvovik.adapters.exchange.nativead

import org.json.JSONObject

/**
 * An image asset of an OpenRTB native response (`img`): its address, its image type (1 is the
 * icon; null when absent) and its size in pixels (0 when absent).
 */
class NativeAdImage(json: JSONObject) {
    val url: String = json.optString("url")
    /**
     * has() is checked because optInt gives 0 for a missing key, so absent stays distinct from 0.
     */
    val type: Int? = if (json.has("type")) json.optInt("type") else null
    /**
     * Width and height are 0 when missing or not numeric.
     */
    val width: Int = json.optInt("w")
    val height: Int = json.optInt("h")
}
