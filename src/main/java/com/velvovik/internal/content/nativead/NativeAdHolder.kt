package com.velvovik.internal.content.nativead

/**
 * Holds the running close countdown of a native ad view.
 */
class NativeAdHolder {
    /**
     * Exposed as a plain field to Java callers.
     */
    @JvmField
    var countdown: NativeAdCountdown? = null
}
