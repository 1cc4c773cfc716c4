package com.velvovik.internal.content

import java.lang.ref.WeakReference

/**
 * Scheduled automatic load; holds the loader weakly and loads its current format.
 */
internal class RetryLoadTask(private val ref: WeakReference<BaseAdLoader>) : Runnable {

    override fun run() {
        // The weak reference lets a scheduled loader be freed. A freed loader is skipped.
        val loader = ref.get() ?: return
        BaseAdLoader.loadCurrentFormat(loader)
    }
}
