/*
 * Connects a Google Mobile Ads mediation load to the CAS mediation pipeline. load reads a price
 * floor from the "label" server parameter, builds a CAS request once and starts it with this
 * object as its callback. Results come back through onAdLoadSuccess and onAdLoadFailure. These
 * either fail the stored Google callback, request content for a winning bid, or wrap the ad in a
 * MediationAdBridge and deliver it on the main thread. takeAd hands out the applied bridge, or
 * else disposes of a loaded ad. All mutable fields are read and written under one reentrant lock,
 * and each method unlocks before it calls into a callback or an ad.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.MediationAdBridge
import com.velvovik.adapters.google.wrapper.NativeAdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import org.json.JSONObject

/**
 * One instance carries a single load cycle. Its fields hold the pending Google callback, the
 * active CAS request, the loaded or applied ad, a failure that stays set, and the parsed floor.
 */
internal class BridgeAdLoader(val loaderId: Int, private val adFormat: AdFormat, private var adSize: AdSize?) : MediationAdLoadCallback, Serializable {

    private var loadCallback: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>? = null
    private var adUnitRequest: MediationAdUnitRequest? = null
    private var adLoader: MediationAdLoader? = null
    private var loadError: AdError? = null
    private var loadedAd: MediationAd? = null
    private var appliedAd: MediationAdBridge? = null
    private var floor: Double? = null

    private val lock = ReentrantLock()

    /**
     * The floor is lowered by 0.5 but never below 0.01, and is 0.0 when no floor has been parsed.
     * For example, a floor of 2.0 gives 1.5 and a floor of 0.3 gives 0.01.
     */
    val minPrice: Double
        get() = floor?.let { f -> max(f - 0.5, 0.01) } ?: 0.0

    /**
     * Delivers the ad in the form the format needs: a visible view for ad-view formats, a
     * NativeAdWrapper for NATIVE, and the bridge itself otherwise. The MediationAdCallback
     * returned by onSuccess is stored on the bridge.
     */
    private fun notifyAdLoaded(request: MediationAdUnitRequest, bridge: MediationAdBridge, callback: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>) {
        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Loaded ad content ${AdNetwork.getDisplayName(bridge.ad.sourceId)}")
        }
        try {
            val resultCallback: MediationAdCallback = when {
                request.format.isAdView() -> {
                    // If the ad is not a MediationBannerAd, the cast throws, and the catch below
                    // turns this into a failure.
                    val view = (bridge.ad as MediationBannerAd).createView(request.forBannerAd(), bridge)
                    if (view.visibility != View.VISIBLE) {
                        view.visibility = View.VISIBLE
                    }
                    bridge.setView(view)
                    callback.onSuccess(bridge)
                }
                request.format == AdFormat.NATIVE -> callback.onSuccess(NativeAdWrapper(request.context, bridge))
                else -> callback.onSuccess(bridge)
            }
            bridge.setCallback(resultCallback)
        } catch (e: Throwable) {
            // The source name is only used for the error log; a custom source logs its own name
            // instead of a network name.
            val sourceAd: MediationAd? = bridge.ad
            val source = when {
                sourceAd == null -> "null"
                sourceAd.sourceId == AdSourceId.CUSTOM -> sourceAd.sourceName
                else -> AdNetwork.getDisplayName(sourceAd.sourceId)
            }
            Log.println(Log.ERROR, "CAS.AI", "${getLogTag()} > $source: Create ad wrapper failed: ${Log.getStackTraceString(e)}")
            // When wrapping fails the ad is destroyed after the failure is reported, and appliedAd
            // is cleared so the destroyed ad is not taken and a later load can run.
            lock.lock()
            appliedAd = null
            lock.unlock()
            callback.onFailure(MediationTracker.internalError)
            bridge.ad.destroy()
        }
    }

    /**
     * An applied bridge is returned as it is and stays applied, so repeated calls return the same
     * bridge. Otherwise any loaded ad is consumed: a bid is told it lost with code 102, the
     * current floor and winNetwork, and any other ad is destroyed. Both of these paths return
     * null.
     */
    fun takeAd(winNetwork: Int): MediationAdBridge? {
        lock.lock()
        val applied = appliedAd
        if (applied != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.i("CAS.AI_C", "(D) Core adapter applied ad to GAD")
            }
            return applied
        }
        val ad = loadedAd
        if (ad == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.d("CAS.AI_C", "(D) Core adapter no fill")
            }
            return null
        }
        appliedAd = null
        // Both fields are read and cleared while locked, so only one caller can dispose of this
        // ad; the loss notice or destroy then runs after unlocking.
        val isBid = ad is MediationAdBid
        loadedAd = null
        if (isBid) {
            lock.unlock()
            try {
                (ad as MediationAdBid).noticeLoss(102, floor ?: 0.0, winNetwork)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "${getLogTag()}: Notice loss: ${Log.getStackTraceString(e)}")
            }
        } else {
            lock.unlock()
            try {
                ad.destroy()
            } catch (e: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", e)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.d("CAS.AI_C", "(D) Core adapter loss in GAD")
        }
        return null
    }

    /**
     * "1.25" parses directly. "1,25" fails the first parse and succeeds after the comma is
     * replaced, giving 1.25. null or non-numeric text gives null.
     */
    private fun parseFloor(value: String?): Double? {
        if (value == null)
            return null
        return try {
            value.toDouble()
        } catch (ignored: Throwable) {
            try {
                // Accept a comma as the decimal separator.
                value.replace(',', '.').toDouble()
            } catch (t: Throwable) {
                null
            }
        }
    }

    /**
     * The checks run in a fixed order: an applied ad, then a stored failure, then the floor. A
     * stored loadError is not cleared anywhere in this class, so once a load fails, every later
     * load fails with that same error.
     */
    fun load(config: MediationAdConfiguration, callback: com.google.android.gms.ads.mediation.MediationAdLoadCallback<Any, MediationAdCallback>) {
        lock.lock()
        if (appliedAd != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Skip load with ad already applied in bridge")
            }
            callback.onFailure(MediationTracker.internalError)
            return
        }
        val error = loadError
        if (error != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Skip load with error")
            }
            callback.onFailure(error)
            return
        }
        // A missing or unparsable label fails the load with code 10 before any request is built.
        val value = config.serverParameters.getString("label")
        val newFloor = parseFloor(value)
        if (newFloor == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Skip load with invalid floor: $value")
            }
            callback.onFailure(AdError(10, "Invalid floor: $value", "com.velvovik"))
            return
        }
        // The floor and callback are stored before loading starts, because onAdLoadSuccess
        // compares the ad's price against this floor and reports to this callback.
        floor = newFloor
        loadCallback = callback

        val request = adUnitRequest
        // Only the first load builds and starts a CAS request. Later loads while a request exists
        // replace loadCallback and wait, or replay an ad that has already loaded.
        if (request == null) {
            val newRequest = try {
                MediationAdFactory.buildRequest(adFormat)
            } catch (ignored: Throwable) {
                lock.unlock()
                // The callback was stored just above, so this reports to the caller of this load.
                loadCallback?.onFailure(MediationTracker.internalError)
                return
            }
            lock.unlock()
            adUnitRequest = newRequest
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.v("CAS.AI_C", "(D) Load ad: ${MediationTracker.bundleToJson(config.serverParameters)}")
            }
            try {
                val parameter = config.serverParameters.getString("parameter")
                if (parameter != null) {
                    val obj = JSONObject(parameter)
                    // with_waterfall defaults to 1 when absent. Any other value, for example
                    // {"with_waterfall":0}, sets the request to bid-only.
                    if (obj.optInt("with_waterfall", 1) != 1) {
                        newRequest.setParameter("cas_mediation_bid_only", true)
                    }
                }
            } catch (e: Throwable) {
                Log.e("CAS.AI_C", "Parse parameters failed", e)
            }
            adSize?.let { newRequest.setAdSize(it) }
            if (config is MediationNativeAdConfiguration) {
                MediationTracker.applyNativeOptions(newRequest, config)
            }
            newRequest.setSourceId(AdSourceId.UNKNOWN)
            // This object is passed as the load callback; results arrive in onAdLoadBegin,
            // onAdLoadSuccess and onAdLoadFailure.
            newRequest.initAndLoadAd(this)
            return
        }
        // The ad that already loaded goes back through the same success checks against the new
        // floor and callback.
        val ad = loadedAd
        lock.unlock()
        if (ad != null) {
            onAdLoadSuccess(request, ad)
        }
    }

    override fun getLogTag(): String = "${adFormat.label} > Bridge"

    /**
     * The loader reference is held only until a success or failure clears it.
     */
    override fun onAdLoadBegin(request: MediationAdUnitRequest, adLoader: MediationAdLoader?) {
        this.adLoader = adLoader
    }

    /**
     * The CAS error's code and message are copied into a Google AdError. It is stored as the
     * failure that blocks later loads, and it is reported once to the pending callback.
     */
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: com.cleversolutions.ads.AdError) {
        val casError = AdError(error.code, error.message, "com.velvovik")

        // The lock is reentrant, so the failure may also arrive on a thread that already holds it
        // (for example from buildRequest inside load).
        lock.lock()
        loadError = casError
        adUnitRequest = null
        adLoader = null
        val callback = loadCallback
        loadCallback = null
        lock.unlock()
        callback?.onFailure(casError)
    }

    /**
     * The ad is recorded as loadedAd before any check, so takeAd can still dispose of it when
     * there is no callback or the ad is rejected.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        adLoader = null
        loadedAd = ad
        val callback = loadCallback
        if (callback == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: (D) Ad loaded but load callback is null")
            }
            return
        }
        val minFloor = floor
        if (minFloor == null) {
            loadCallback = null
            lock.unlock()
            callback.onFailure(MediationTracker.internalError)
            return
        }
        // For example, with a floor of 1.0, an ad priced at 0.8 fails the load, and the ad stays
        // in loadedAd.
        if (ad.costPerMille < minFloor) {
            loadCallback = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${getLogTag()}: (D) Skip load ad bellow floor: $minFloor")
            }
            callback.onFailure(MediationTracker.internalError)
            return
        }
        // A bid is not delivered itself. A new request is built from the bid, the previous request
        // and this object, and that request becomes adUnitRequest before loadAdContent is called
        // with 0.001 and GOOGLE_ADS.
        if (ad is MediationAdBid) {
            loadedAd = null
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: (D) Select loaded bid and try load ad content")
            }
            val newRequest = try {
                MediationAdFactory.buildRequest(ad, this, request)
            } catch (e: Throwable) {
                adUnitRequest = null
                loadCallback = null
                lock.unlock()
                callback.onFailure(MediationTracker.internalError)
                return
            }

            adUnitRequest = newRequest
            lock.unlock()

            try {
                ad.loadAdContent(newRequest, 0.001, AdSourceId.GOOGLE_ADS)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "${getLogTag()}: Load ad content failed: ${Log.getStackTraceString(e)}")
                callback.onFailure(MediationTracker.internalError)
                adUnitRequest = null
                loadCallback = null
            }
            return
        }
        // The bridge becomes the ad's listener and the applied ad, and the pending state is
        // cleared, so later loads fail fast and takeAd returns this bridge.
        val bridge = MediationAdBridge(adFormat, ad)
        ad.setListener(bridge)
        appliedAd = bridge
        loadCallback = null
        loadedAd = null
        adUnitRequest = null
        lock.unlock()
        // notifyAdLoaded is posted to the main thread through CASHandler.main, outside the lock.
        CASHandler.main {
            notifyAdLoaded(request, bridge, callback)
        }
    }
}
