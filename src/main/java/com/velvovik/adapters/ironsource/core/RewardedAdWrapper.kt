package com.velvovik.adapters.ironsource.core

import com.velvovik.mediation.core.MediationScreenAd
import com.ironsource.mediationsdk.adunit.adapter.CustomNetworkAdapter
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

/**
 * The custom network "cas.ai" that LevelPlay creates by class name for each load of a unit that
 * lists it, for every format: the load goes to the unit's CoreAdLoader, the show to the CAS ad
 * the load applied to [wrapper].
 */
internal class RewardedAdWrapper : CustomNetworkAdapter {

    /**
     * Null until a load has set it; showAd then does nothing.
     */
    var wrapper: CoreAdWrapper? = null

    override fun loadAd(adData: AdData, listener: AdapterAdListener) {
        CoreAdRegistry.postLoad(adData, this, listener)
    }

    override fun showAd(adData: AdData, listener: AdapterAdListener) {
        // An applied ad that is not a screen ad is not shown. The wrapper is the show listener, so
        // events reach the listener held by the wrapper, not the one passed here.
        val wrapper = wrapper ?: return
        (wrapper.appliedAd as? MediationScreenAd)?.showScreen(wrapper)
    }
}
