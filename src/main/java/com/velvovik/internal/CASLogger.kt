package com.velvovik.internal

import android.util.Log

internal object CASLogger {

    /**
     * Prints the message followed by its details, e.g. a formatted error ": java.io.IOException".
     */
    fun log(message: String, details: String, level: Int, tag: String) {
        // No separator is added, so details carry their own, such as ": ".
        Log.println(level, tag, message + details)
    }
}
