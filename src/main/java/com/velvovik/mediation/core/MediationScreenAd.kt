/*
 * Loaded full-screen ad; showScreen displays it with the listener passed for that show.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

interface MediationScreenAd : MediationAd {
    fun showScreen(listener: MediationAdListener)
}
