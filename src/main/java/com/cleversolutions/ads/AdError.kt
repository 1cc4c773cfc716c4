package com.cleversolutions.ads

/**
 * Ad load or show failure. The code drives retry and reporting decisions; the message is for logs
 * and app callbacks and falls back to a text for the code.
 */
open class AdError(val code: Int, message: String?) {

    /**
     * Takes the code's standard text as its message.
     */
    constructor(code: Int) : this(code, null)

    /**
     * Errors made from a message alone get code 0, which no constant uses.
     */
    constructor(message: String?) : this(0, message)

    /**
     * A null message takes the code's text, e.g. AdError(3) gives "No fill". Codes with no text of
     * their own give "Internal error".
     */
    val message: String = message ?: codeMessage(code)

    override fun toString(): String = message

    companion object {
        @JvmField
        val NOT_READY = AdError(1)

        @JvmField
        val NO_FILL = AdError(3)

        @JvmField
        val EXPIRED = AdError(4)

        @JvmField
        val REACHED_CAP = AdError(6)

        @JvmField
        val NOT_INITIALIZED = AdError(7)

        @JvmField
        val TIMEOUT = AdError(8)

        @JvmField
        val NO_CONNECTION = AdError(9)

        /**
         * Codes 2 and 10 to 13 have a text but no constant, and 5 falls to "Internal error".
         */
        private fun codeMessage(code: Int): String = when (code) {
            1 -> "Ad not ready"
            2 -> "Not supported by the source"
            3 -> "No fill"
            4 -> "Ad expired"
            6 -> "Reached cap for user"
            7 -> "Not initialized"
            8 -> "Timeout"
            9 -> "No internet connection"
            10 -> "Invalid configuration"
            11 -> "Interval has not yet passed"
            12 -> "Another ad is already shown"
            13 -> "No UI context or screen locked"
            else -> "Internal error"
        }
    }
}
