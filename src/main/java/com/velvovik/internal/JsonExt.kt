package com.velvovik.internal

import org.json.JSONObject

/**
 * Copies the top-level values with lower-cased keys, the form parameter stores look keys up in.
 * Nested objects and arrays are kept as they are.
 */
internal fun JSONObject.toHashMap(): HashMap<String, Any> {
    val map = HashMap<String, Any>(length())
    for (key in keys()) {
        // Keys that differ only in case collapse into one entry.
        map[key.lowercase()] = get(key)
    }
    return map
}
