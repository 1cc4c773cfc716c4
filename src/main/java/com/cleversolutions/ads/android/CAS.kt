package com.cleversolutions.ads.android

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions
import com.velvovik.internal.mediation.MediationManagerImpl
import com.velvovik.internal.services.AppServices

object CAS {
    @JvmField
    val settings = AdsSettings()

    @JvmField
    val targetingOptions = TargetingOptions()

    /**
     * The last mediation manager built by the app, or null before one is built.
     */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun getSDKVersion(): String = "1.0.0"

    /**
     * Starts the SDK for [managerId] and returns its manager, also kept as [manager]. The ad types
     * whose [AdType.toFlag] bits are set in [adTypes] are enabled; their loading waits while the
     * consent flow shows automatically.
     */
    @JvmStatic
    fun buildManager(context: Context, managerId: String, adTypes: Int): MediationManager {
        // The app services are set up before the manager and consent controller are used.
        AppServices.initialize(context)
        val impl = MediationManagerImpl(adTypes, managerId)
        // Set before start, so CAS.manager is the new manager even while start waits for consent.
        manager = impl
        val start = Runnable {
            for (type in arrayOf(AdType.Interstitial, AdType.Rewarded)) {
                // Re-enabling the interstitial and rewarded types that are already enabled starts
                // their loading. Disabled types stay off, and other types are not touched here.
                if (impl.isEnabled(type)) impl.setEnabled(type, true)
            }
        }
        // While the consent flow shows by itself, start is stored to run later. Otherwise it runs
        // at once.
        if (AppServices.consentFlowController.tryAutoShow()) AppServices.pendingInit = start
        else start.run()
        return impl
    }
}
