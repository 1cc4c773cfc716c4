package com.velvovik.adapters.applovin.core

import com.velvovik.mediation.api.MediationAdListener
import java.lang.ref.WeakReference

/**
 * Listener of a wrapped native ad that passes its events on to the listener of the view that
 * renders it.
 */
internal interface AppLovinAdListener {
    /**
     * The view's listener is held weakly, so the wrapped ad does not keep it alive.
     */
    fun setWeakListener(listener: WeakReference<MediationAdListener>)
}
