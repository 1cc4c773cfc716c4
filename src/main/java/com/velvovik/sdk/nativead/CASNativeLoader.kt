package com.velvovik.sdk.nativead

import android.content.Context
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Loads native ads of [casId] through the waterfall of the manager's configuration; each loaded
 * ad reaches [callback] as a [NativeAdContent] to show in a [CASNativeView].
 */
class CASNativeLoader(context: Context, casId: String, callback: NativeAdContentCallback) {

    private val loader = NativeAdLoader(context, casId, callback)

    private val request: NativeAdRequest
        get() = loader.adRequest as NativeAdRequest

    var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    /**
     * Corner of the AdChoices icon: 0 top-left, 1 top-right (default), 2 bottom-right, 3 bottom-left.
     */
    var adChoicesPlacement: Int
        get() = request.adChoicesPlacement
        set(value) {
            // Values outside 0 to 3 are not checked here.
            request.adChoicesPlacement = value
        }

    var isStartVideoMuted: Boolean
        get() = request.isStartVideoMuted
        set(value) = request.setVideoMuted(value)

    /**
     * Loads [count] ads one after another; each reaches the callback as it loads, and an error
     * ends the batch.
     */
    fun load(count: Int = 1) {
        // Replaces any count left from an earlier call before the load starts.
        loader.queuedRequests = count
        loader.startLoad(null, 0)
    }
}
