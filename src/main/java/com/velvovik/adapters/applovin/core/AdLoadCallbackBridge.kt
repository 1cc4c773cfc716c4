/*
 * Connects one host bridge adapter's load request to the mediation loader and hands the result
 * back to it. validateLoad checks the stored state and writes the parsed price floor into the
 * bridge. startLoad then binds the bridge, builds a request and starts the load with this object
 * as its callback. The success and failure callbacks report to the bound bridge and unbind it. A
 * bid result is loaded further through a request rebuilt with this object as callback, and
 * consumeAd later returns the ad applied to the bridge or treats the stored ad as lost. Shared
 * fields are read and written under one reentrant lock.
 */
package com.velvovik.adapters.applovin.core

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.CASBridgeMediationAdapter
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.applovin.AppLovinAdHelper
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class AdLoadCallbackBridge(private val netName: String) : MediationAdLoadCallback {

    private val lock = ReentrantLock()

    /**
     * Set when a load begins and cleared on success or failure; nothing else here reads it.
     */
    private var loader: MediationAdLoader? = null
    /**
     * Holds a loaded ad that is not yet applied to a bridge, so a later startLoad or consumeAd can
     * still use it.
     */
    private var loadedAd: MediationAd? = null
    /**
     * Non-null while a load is in flight; startLoad reuses it instead of starting a second load.
     */
    private var pendingRequest: MediationAdUnitRequest? = null
    /**
     * Set on the first loss of a non-bid ad, so that the next loss destroys the ad.
     */
    private var destroyPending = false

    /**
     * The host adapter currently bound; while it is null, load results are only stored.
     */
    private var bridge: CASBridgeMediationAdapter? = null
    /**
     * Once a failure sets this, validateLoad returns it for every later load, and nothing in this
     * class clears it.
     */
    private var loadError: MaxAdapterError? = null

    /**
     * Falls back to "Unbind" while no bridge with a wrapper is bound.
     */
    override fun getLogTag(): String =
        bridge?.wrapper?.logTag ?: "Unbind"

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        this.loader = loader
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        val maxError = AppLovinAdHelper.toMaxError(error)
        // The lock is reentrant, so this also runs from a call that already holds it.
        lock.lock()
        // Records the error and clears in-flight state, then takes and unbinds the bridge so the
        // error is reported after unlocking.
        loadError = maxError
        pendingRequest = null
        this.loader = null
        val bridge = this.bridge
        this.bridge = null
        lock.unlock()
        bridge?.onLoadError(maxError!!)
    }

    /**
     * Handles both the first load result and, for bids, the result of the rebuilt request that
     * carries this object as its callback.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        loader = null
        // The ad is stored before the bridge check, so a result that arrives with no bridge bound
        // is kept.
        loadedAd = ad
        val bridge = this.bridge
        // The stored ad and pendingRequest stay set, so the next startLoad replays this success
        // into its bridge.
        if (bridge == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.w("CAS.AI", "$logTag: (D) Ad loaded but bridge is null")
            }
            return
        }

        val floor = bridge.floor
        val base = bridge.wrapper
        // The floor comes from validateLoad and the wrapper is needed to report success; without
        // either, the load counts as misconfigured.
        if (floor == null || base == null) {
            this.bridge = null
            lock.unlock()
            bridge.onLoadError(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // Ads priced below the floor parsed from the placement id are reported as no fill; the
        // bridge is unbound first, so a load the host starts from the error keeps its new bridge.
        if (ad.costPerMille < floor) {
            this.bridge = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.v("CAS.AI", "${base.logTag}: " + "(D) Skip load ad bellow floor: $floor")
            }
            bridge.onLoadError(MaxAdapterError.NO_FILL)
            return
        }

        // A bid is not applied itself: loadedAd is cleared and its content is loaded through a
        // request built from the bid.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.d("CAS.AI", "${base.logTag}: " + "(D) Select loaded bid and try load ad content")
            }
            val request = try {
                MediationAdFactory.buildRequest(ad, this, request)
            } catch (tr: Throwable) {
                pendingRequest = null
                this.bridge = null
                lock.unlock()
                bridge.onLoadError(MaxAdapterError.INTERNAL_ERROR)
                return
            }
            // Storing the rebuilt request keeps startLoad from starting another load while the
            // content loads.
            pendingRequest = request
            lock.unlock()

            try {
                ad.loadAdContent(request, 0.001, AdSourceId.APPLOVIN)
            } catch (tr: Throwable) {
                (this.bridge ?: return).also { bridge ->
                    bridge.wrapper?.let { base ->
                        Log.println(
                            Log.ERROR,
                            "CAS.AI",
                            "${base.logTag}: " + "Load ad content failed: " + Log.getStackTraceString(tr)
                        )
                    }
                    bridge.onLoadError(MaxAdapterError.INTERNAL_ERROR)
                }
                pendingRequest = null
                this.bridge = null
            }
            return
        }

        // Applying the ad to the bridge is what consumeAd returns and what makes validateLoad
        // refuse further loads.
        bridge.activeAd = ad
        loadedAd = null
        pendingRequest = null

        lock.unlock()

        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            Log.d("CAS.AI", "${base.logTag}: " + "(D) Loaded ad content ${AdNetwork.getDisplayName(ad.sourceId)}")
        }

        // In hub debug mode, fallback settings are applied after every content load that succeeds.
        if (AppLovinAdapterHub.isDebugEnabled) {
            AppLovinSettingsConfigurator.applyFallbackSettings()
        }

        base.onAdLoadSuccess(request, ad)
    }

    /**
     * Returns the ad already applied to the bound bridge; otherwise a stored ad lost to the host's
     * ad and is handled as a loss. For a non-bid ad, the first loss caches it in the hub and the
     * next one destroys it.
     */
    fun consumeAd(unitId: String, ad: MaxAd?): MediationAd? {
        lock.lock()
        val bridgeAd = bridge?.activeAd
        if (bridgeAd != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.i("CAS.AI_C", "(DEBUG) Core adapter applied loaded ad to MAX for $unitId")
            }
            return bridgeAd
        }

        val pendingAd = loadedAd
        if (pendingAd == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.d("CAS.AI_C", "(D) Core adapter have no loaded ad for $unitId")
            }
            return null
        }
        // The loss ends this bridge's load, so it is unbound before the stored ad is handled.
        bridge = null
        if (pendingAd is MediationAdBid) {
            loadedAd = null
            lock.unlock()

            try {
                if (ad != null) {
                    // The host's revenue is scaled to a per-mille price, e.g. 0.002 becomes 2.0;
                    // negative values are clamped to 0.
                    pendingAd.noticeLoss(
                        102,
                        max(ad.revenue * 1000.0, 0.0),
                        AppLovinAdHelper.toNetworkId(ad)
                    )
                } else {
                    pendingAd.noticeLoss(102, 0.0, AdSourceId.UNKNOWN)
                }
            } catch (tr: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$logTag: " + "Notice loss: " + Log.getStackTraceString(tr))
            }
        } else if (destroyPending) {
            loadedAd = null
            destroyPending = false

            lock.unlock()

            try {
                pendingAd.destroy()
            } catch (tr: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", tr)
            }
        } else {
            destroyPending = true
            lock.unlock()
            // The first loss hands the ad to the hub; a second loss destroys it.
            AppLovinAdapterHub.cacheAdapter(unitId, this, pendingAd)
        }
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.d("CAS.AI_C", "(D) Core adapter loss in MAX for $unitId")
        }
        return null
    }

    /**
     * Parses the floor from the placement id: "1.5" parses directly, "1,5" parses after the comma
     * becomes a dot, and anything else gives null.
     */
    private fun parseFloor(thirdPartyAdPlacementId: String): Double? {
        return try {
            thirdPartyAdPlacementId.toDouble()
        } catch (tr: Throwable) {
            try {
                thirdPartyAdPlacementId.replace(',', '.').toDouble()
            } catch (tr: Throwable) {
                null
            }
        }
    }

    /**
     * Returns the error to report in place of loading, or null when the load may go ahead. The
     * checks run in this order: an ad already applied, a stored failure, a network-name mismatch,
     * and an unparsable floor. It also writes the floor that onAdLoadSuccess compares against.
     */
    fun validateLoad(
        bridge: CASBridgeMediationAdapter,
        parameters: MaxAdapterResponseParameters
    ): MaxAdapterError? {
        lock.withLock {
            // This checks the bridge bound from an earlier load, not the bridge passed in.
            if (this.bridge?.activeAd != null) {
                if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                    Log.d("CAS.AI", "$logTag: (D) Skip load with ad already applied in bridge")
                }
                return MaxAdapterError.INTERNAL_ERROR
            }

            if (loadError != null) {
                return loadError
            }

            val netName = AppLovinAdapterHub.getNetworkName(parameters)
            if (this.netName != netName) {
                if (MediationAdFactory.isDevLogsEnabled()) {
                    Log.w("CAS.AI", "$logTag: " + "(D) Load skipped for different network: $netName current ${this.netName}")
                }
                return MaxAdapterError.NO_FILL
            }

            val thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId()

            bridge.floor = parseFloor(thirdPartyAdPlacementId)
            if (bridge.floor == null) {
                if (MediationAdFactory.isDevLogsEnabled()) {
                    Log.w("CAS.AI", "$logTag: (D) Skip load with invalid floor")
                }
                return MaxAdapterError.INVALID_CONFIGURATION
            }
        }
        return null
    }

    /**
     * Expects validateLoad to have set bridge.floor first. If a request is already pending, it
     * only rebinds the bridge and replays a stored result; with no result stored yet, the
     * in-flight load will report to the new bridge.
     */
    fun startLoad(
        bridge: CASBridgeMediationAdapter,
        parameters: MaxAdapterResponseParameters,
        casFormat: AdFormat,
        maxFormat: MaxAdFormat
    ) {
        lock.lock()

        this.bridge = bridge

        val currentRequest = pendingRequest
        if (currentRequest != null) {
            val loadedAd = loadedAd
            lock.unlock()
            if (loadedAd != null) {
                onAdLoadSuccess(currentRequest, loadedAd)
            }
            return
        }

        val request = MediationAdFactory.buildRequest(casFormat)
        pendingRequest = request

        lock.unlock()

        bridge.wrapper?.logLoadParams(parameters)

        AppLovinSettingsConfigurator.applyDefaultSettings()

        request.setSourceId(AdSourceId.UNKNOWN)

        // Load bids only when "with_waterfall" is not 1.
        if (parameters.getCustomParameters().getInt("with_waterfall", 1) != 1) {
            request.setParameter("cas_mediation_bid_only", true)
        }

        // Ad-view formats get a size and native ads get their options; other formats get neither.
        if (casFormat.isAdView) {
            AppLovinAdapterHub.applyAdSize(request, parameters, maxFormat, bridge.context)
        } else if (casFormat === AdFormat.NATIVE) {
            AppLovinAdapterHub.applyNativeOptions(request, parameters)
        }

        request.initAndLoadAd(this)
    }
}
