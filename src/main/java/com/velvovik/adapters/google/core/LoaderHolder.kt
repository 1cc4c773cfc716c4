package com.velvovik.adapters.google.core

/**
 * The BridgeAdLoader a Google ad attached to its request, or null for a unit that serves no
 * bridge; MediationTracker.applyResponse takes it once.
 */
internal class LoaderHolder(private var attached: BridgeAdLoader?) {

    val loader: BridgeAdLoader?
        get() = attached

    /**
     * Replaces the attached loader; null detaches it.
     */
    fun setLoader(loader: BridgeAdLoader?) {
        attached = loader
    }
}
