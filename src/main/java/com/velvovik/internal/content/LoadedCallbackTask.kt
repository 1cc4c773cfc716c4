package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.mediation.core.MediationAd
import java.lang.ref.WeakReference

/**
 * Delivers the loaded ad to the loader after the load delay. The loaded state is cleared first,
 * so the loader can load again and refresh can resume.
 */
internal class LoadedCallbackTask(
    private val ref: WeakReference<BaseAdLoader>,
    private val ad: MediationAd
) : Runnable {

    override fun run() {
        // A collected loader gets nothing.
        val loader = ref.get() ?: return
        loader.loadJob = null
        loader.isLoaded = false
        // An exception from the handler is logged and not rethrown, so the posting thread carries
        // on.
        try {
            loader.onAdLoaded(ad)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                loader.logTag + ": On Ad Loaded" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
    }
}
