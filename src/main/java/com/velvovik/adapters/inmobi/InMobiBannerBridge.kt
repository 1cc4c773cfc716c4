package com.velvovik.adapters.inmobi

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.inmobi.ads.InMobiBanner

/**
 * A loaded InMobi banner; its view is the container InMobiBannerAd placed the banner in.
 */
internal class InMobiBannerBridge(private val banner: InMobiBanner) : MediationAdBase(), MediationBannerAd {

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        // When the banner has no parent View, the banner itself is returned.
        return banner.parent as? View ?: banner
    }
}
