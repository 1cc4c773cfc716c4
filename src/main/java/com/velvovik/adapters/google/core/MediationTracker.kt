/*
 * Links outgoing Google ad requests to BridgeAdLoader instances and turns Google responses into
 * filled MediationAd fields. attachLoader gives each loader a fresh id, stores it in a concurrent
 * map and puts a LoaderToken into network extras keyed to CASBridge. findLoader reads that token
 * back when CASBridge is asked to load. applyResponse then copies source, unit, creative, price
 * and precision from the loader's captured ad or from the response's adapter info, and drops the
 * loader from the map.
 */
package com.velvovik.adapters.google.core

import android.os.Bundle
import android.util.Log

import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONStringer

internal object MediationTracker {

    /**
     * incrementAndGet makes the first id 1 and keeps ids distinct across threads.
     */
    private val requestCounter = AtomicInteger()
    /**
     * Entries are added in attachLoader and removed only through applyResponse, so a request whose
     * response never arrives keeps its entry.
     */
    private val loaders = ConcurrentHashMap<Int, BridgeAdLoader>()
    val internalError = AdError(
        AdRequest.ERROR_CODE_INTERNAL_ERROR,
        "Internal",
        "com.velvovik"
    )
    private var requestLimit = 1000

    fun getRequestLimit() = requestLimit

    fun setRequestLimit(value: Int) {
        requestLimit = value
    }

    /**
     * Prefers the loader object carried inside the token and falls back to the id lookup; returns
     * null when the extras hold no token.
     */
    fun findLoader(config: MediationAdConfiguration): BridgeAdLoader? {
        val token = config.mediationExtras.getParcelable<LoaderToken>("") ?: return null
        val extraLoader = token.loader
        if (extraLoader != null) return extraLoader
        return loaders[token.loaderId]
    }

    fun applyNativeOptions(
        request: MediationMutableAdUnitRequest,
        config: MediationNativeAdConfiguration
    ) {
        // AdChoices placement is always copied, but the mute flag is set only when video options
        // exist, leaving the request's own default otherwise.
        val options = config.nativeAdOptions
        request.adChoicesPlacement = options.adChoicesPlacement
        val videoOptions = options.videoOptions
        if (videoOptions != null) {
            request.setVideoMuted(videoOptions.startMuted)
        }
    }

    /**
     * A null loader means no bridge took part: fields come from the request and response alone, a
     * unit id starting with '/' such as "/123/home" counts as DSP_EXCHANGE, others as GOOGLE_ADS,
     * and precision is 2 without a bid response, 1 with one.
     */
    fun MediationAd.applyResponse(
        loaderHolder: LoaderHolder,
        info: ResponseInfo,
        request: MediationAdUnitRequest
    ): MediationAdBridge? {
        val loader = loaderHolder.loader
        if (loader == null) {
            this.setCreativeId(info.responseId)
            this.setSourceId(
                if (request.unitId.startsWith('/'))
                    AdSourceId.DSP_EXCHANGE
                else
                    AdSourceId.GOOGLE_ADS
            )
            this.setUnitId(request.unitId)
            this.setRevenuePrecision(
                if (request.bidResponse == null) 2
                else 1
            )
            return null
        }

        trackResponse(info, request)

        // Clearing the holder first sends any repeat call on the same holder down the null-loader
        // branch instead of consuming the loader twice.
        loaderHolder.setLoader(null)
        // Set before takeAd because takeAd receives the current source id.
        this.setSourceId(resolveSourceId(info))
        removeLoader(loader.loaderId)

        val loadedAd = loader.takeAd(this.getSourceId())
        if (loadedAd != null) {
            val network = loadedAd.ad

            // A captured ad overrides every field with its network's values; the source name is
            // kept only for CUSTOM sources.
            this.setSourceId(network.getSourceId())
            if (this.getSourceId() == AdSourceId.CUSTOM) {
                this.setSourceName(network.getSourceName())
            }
            this.setCostPerMille(network.getCostPerMille())
            this.setRevenuePrecision(network.getRevenuePrecision())
            this.setUnitId(network.getUnitId())
            this.setCreativeId(network.getCreativeId())
            this.setExtras(network.getExtras())

            // Dev-only check: the "label" credential is read as a floor price, a non-numeric label
            // skips the check, and a price below it is only logged.
            if (MediationAdFactory.isDevLogsEnabled()) {
                val label = info.loadedAdapterResponseInfo?.credentials
                    ?.getString("label")
                if (label != null) {
                    val floor = label.toDoubleOrNull()
                    if (floor != null && this.getCostPerMille() < floor) {
                        Log.e(
                            "",
                            "Invalid Mediation logic. Ad loaded price ${this.getCostPerMille()} bellow the floor $floor"
                        )
                    }
                }
            }

            return loadedAd
        } else {
            // Without a captured ad the price falls back to the loader's minPrice with precision
            // 3.
            this.setCostPerMille(loader.minPrice)
            this.setRevenuePrecision(3)

            // GOOGLE_ADS here means the response named no adapter class, so unit and creative come
            // from the request and response; other sources take the unit id from adapter
            // credentials.
            val noSource = this.getSourceId() == AdSourceId.GOOGLE_ADS
            if (noSource) {
                this.setUnitId(request.unitId)
                this.setCreativeId(info.responseId)
            } else {
                this.setUnitId(getPlacementId(info, this.getSourceId()))
            }

            // Extras are filled only when absent, labelled with the request's unit label for
            // GOOGLE_ADS or "Lost" otherwise.
            if (this.getExtras() == null) {
                this.setExtras(
                    MediationAdFactory.buildExtras(
                        this.getSourceId(),
                        if (noSource) request.getUnitLabel() else "Lost",
                        ""
                    )
                )
            }
            return null
        }
    }

    /**
     * No adapter class gives GOOGLE_ADS, CASBridge itself gives UNKNOWN, and any exception during
     * the lookup gives CUSTOM.
     */
    private fun resolveSourceId(info: ResponseInfo): Int {
        try {
            val adapterClass = info.mediationAdapterClassName ?: return AdSourceId.GOOGLE_ADS
            if (adapterClass == CASBridge::class.java.name) {
                // Responded loader is CAS
                return AdSourceId.UNKNOWN
            }
            val sourceId = toAdapterId(adapterClass)
            if (sourceId == AdSourceId.CUSTOM) {
                Log.e("", "Loaded ad with no match name: $adapterClass")
            }
            return sourceId
        } catch (e: Throwable) {
            return AdSourceId.CUSTOM
        }
    }

    /**
     * Suffixes are stripped in order, so "a.b.FooMediationAdapter" becomes "FooMediation" then
     * "Foo", while "a.b.FooAdapterMediation" ends as "FooAdapter".
     */
    fun simplifyAdapterName(adapterClass: String): String {
        return adapterClass.substringAfterLast('.')
            .removeSuffix("Adapter")
            .removeSuffix("Mediation")
    }

    fun toAdapterId(adapterClass: String): Int {
        val className = simplifyAdapterName(adapterClass)
        if (className == "Fyber") return AdSourceId.DT_EXCHANGE
        return AdNetwork.getAdapterId(className)
    }

    // Reads the placement id from the credential key used by the given source network
    private fun getPlacementId(info: ResponseInfo, sourceId: Int): String {
        // Yields the literal string "null" when adapter info is missing, the source has no known
        // key, or the key is absent.
        val response = info.loadedAdapterResponseInfo ?: return "null"
        val credentials = response.credentials

        return when (sourceId) {
            AdSourceId.LIFTOFF_MONETIZE -> credentials.getString("placementID")
            AdSourceId.IRONSOURCE -> credentials.getString("instanceId")
            AdSourceId.CHARTBOOST -> credentials.getString("adLocation")
            AdSourceId.UNITY_ADS -> credentials.getString("zoneId")
            AdSourceId.APPLOVIN -> credentials.getString("zone_id")
            AdSourceId.MINTEGRAL -> credentials.getString("ad_unit_id")
            AdSourceId.PANGLE, AdSourceId.INMOBI -> credentials.getString("placementid")
            AdSourceId.AUDIENCE_NETWORK -> credentials.getString("placement_id") ?: credentials.getString("pubid")
            AdSourceId.DT_EXCHANGE -> credentials.getString("spotId")
            else -> null
        } ?: "null"
    }

    private fun trackResponse(info: ResponseInfo, request: MediationAdUnitRequest) {
    }

    private fun removeLoader(index: Int) = loaders.remove(index)

    fun attachLoader(
        request: MediationAdUnitRequest,
        builder: AdRequest.Builder
    ): BridgeAdLoader {
        // Only ad-view formats carry a size into the loader; other formats pass null.
        val size = if (request.format.isAdView()) {
            request.forBannerAd().adSize
        } else null
        val index = requestCounter.incrementAndGet()
        val loader = BridgeAdLoader(index, request.format, size)
        // Registered before the token is sent so findLoader's id fallback can resolve it once the
        // request goes out.
        loaders[index] = loader

        val extra = Bundle()
        extra.putParcelable("", LoaderToken(index, loader))
        // Extras registered under CASBridge's class reach CASBridge as its mediation extras, where
        // findLoader reads the token back.
        builder.addNetworkExtrasBundle(
            CASBridge::class.java,
            extra
        )
        return loader
    }

    /**
     * Writes a flat JSON object with one entry per bundle key, each value passed to
     * JSONStringer.value; an empty bundle gives "{}".
     */
    fun bundleToJson(bundle: Bundle): String {
        val json = JSONStringer()
        json.`object`()
        for (key in bundle.keySet()) {
            json.key(key).value(bundle[key])
        }
        json.endObject()
        return json.toString()
    }

}
