package com.velvovik.mediation.core

/**
 * Loader whose load runs on the main thread.
 */
interface MediationAdLoaderUI : MediationAdLoader {
    /**
     * Called on the main thread, so network calls that need it can run directly.
     */
    fun loadAdUI(request: MediationAdUnitRequest)
}
