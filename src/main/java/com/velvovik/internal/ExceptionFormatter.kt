package com.velvovik.internal

/**
 * Appends the error text, and the text of each cause, to the builder and returns the whole
 * builder text, e.g. StringBuilder(": ") gives ": java.io.IOException: Closed".
 */
internal object ExceptionFormatter {

    @JvmStatic
    fun format(e: Throwable, sb: StringBuilder): String {
        sb.append(e.toString())
        var cause = e.cause
        // Each cause adds a "Cause:" line. The walk stops if a cause points back to the first
        // error.
        while (cause != null && cause !== e) {
            sb.append("\nCause: ").append(cause.toString())
            cause = cause.cause
        }
        return sb.toString()
    }
}
