/*
 * Wraps a throwable as an ad error with code 0; toString appends the formatted cause after the
 * message.
 */
package com.velvovik.internal.content

import com.velvovik.internal.ExceptionFormatter
import com.cleversolutions.ads.AdError

class ContentLoadError(
    title: String,
    val cause: Throwable
) : AdError(0, title) {
    override fun toString(): String {
        val builder = StringBuilder().append(message).append("\nCause: ")
        return ExceptionFormatter.format(cause, builder)
    }
}
