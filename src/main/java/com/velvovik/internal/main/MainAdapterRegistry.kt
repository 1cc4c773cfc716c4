package com.velvovik.internal.main

import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.mediation.AdapterInfo
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.LastPageAdContent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds one main adapter per manager id (casId), created on the first load of that id.
 */
internal object MainAdapterRegistry {

    /**
     * Every access goes through this map's own monitor.
     */
    private val adapters = HashMap<String, MainAdAdapter>()

    // Unit of the main adapter itself, source 33.
    @JvmField
    val mainUnit = MediationUnitInfo(AdapterInfo.unknownAdapter)

    /**
     * The consent flow controller is the first listener; copy-on-write lets listeners be added
     * while applyConfig iterates over them.
     */
    @JvmField
    val servicesListeners = CopyOnWriteArrayList<ServicesListener>(listOf(AppServices.consentFlowController))

    @Volatile
    @JvmField
    var currentCasId = ""

    @Volatile
    @JvmField
    var useMrecSuffix = false

    @Volatile
    @JvmField
    var mrecMode = false

    @Volatile
    @JvmField
    var lastPageAdContent: LastPageAdContent? = null

    /**
     * Lookup and creation are atomic, so one casId never gets two adapters.
     */
    fun getOrCreateAdapter(casId: String): MainAdAdapter = synchronized(adapters) {
        adapters.getOrPut(casId) { MainAdAdapter(casId) }
    }

    fun findAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    fun createEvent(code: Int, casId: String): AnalyticsEvent? =
        findAdapter(casId)?.initServices?.analytics?.createEvent(code)

    /**
     * A request of the type the adapters load [format] with: banner, screen or native.
     */
    fun createRequest(format: AdFormat, casId: String): NativeAdRequest {
        // Values 0 banner, 5 MREC and 6 inline banner map to banners; 1 interstitial, 2 rewarded
        // and 3 app open map to screens; the rest are native.
        return when (format.value) {
            0, 5, 6 -> BannerAdRequest(format, casId)
            1, 2, 3 -> ScreenAdRequest(format, casId)
            else -> NativeAdRequest(format, casId)
        }
    }
}
