package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.MediationInitRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

/**
 * Services of one main adapter: its configuration, remote parameters and analytics, and the
 * "Core" unit candidates every loader of this manager id picks from.
 */
internal class InitServices(private val adapter: MainAdAdapter) {

    @JvmField
    var config = AdConfig()

    /**
     * Guards config and candidatesByFormat together.
     */
    @JvmField
    val lock = Any()

    // Core unit candidates per format value, built on first use by BaseAdLoader.selectLoader.
    @JvmField
    val candidatesByFormat = arrayOfNulls<ArrayList<MediationUnitInfo>>(AdConfig.FORMATS)

    @JvmField
    val analytics = AdAnalytics(this)

    val casId: String
        get() = adapter.casId

    // Remote parameters of the manager id.
    val params: MediationInitRequest
        get() = adapter.config

    /**
     * Drops [unit] from the candidates of [format], so the next pass picks another one.
     */
    fun penalizeUnit(format: AdFormat, unit: MediationUnitInfo) {
        synchronized(lock) {
            // A format whose candidates are not built yet has nothing to drop.
            candidatesByFormat[format.value]?.remove(unit)
        }
    }

    /**
     * Called after the revenue of a shown ad was refreshed, with the CPM it had before.
     */
    fun onContentRevenue(info: AdContentInfoImpl, prevCpm: Double) {
        if (info.cpm != prevCpm && CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "Main: ${info.format.label} > ${info.sourceName}: Revenue updated from " +
                        "\$${AppServices.priceFormat.format(prevCpm)} to \$${AppServices.priceFormat.format(info.cpm)}"
            )
        }
    }

    /**
     * Applies a new configuration; the candidates are rebuilt from it.
     */
    fun applyConfig(config: AdConfig) {
        synchronized(lock) {
            // The config and the cleared candidates change under one lock, so no loader pairs old
            // candidates with the new config.
            this.config = config
            candidatesByFormat.fill(null)
        }
        // Listeners are told after the lock is released and already see the new config.
        for (listener in MainAdapterRegistry.servicesListeners) {
            listener.readConfig(this)
        }
    }
}
