/*
 * Bridges LevelPlay custom-adapter load calls for one ad unit to a single core mediation request,
 * letting up to two floor-priced wrappers wait on the same core load. load puts each wrapper in
 * the primary or secondary slot and starts the core request only once. The core SDK answers
 * through onAdLoadSuccess or onAdLoadFailure, which give the ad to the primary wrapper if its
 * price meets that wrapper's floor, promote the secondary otherwise, or fail both; a bid result
 * first triggers a content load whose outcome re-enters these callbacks. Slot and result fields
 * change under lock, and load and failure notifications go out after it is released. reportLoss
 * finally takes whatever core ad is left.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max

internal class CoreAdLoader(
    private val adFormat: AdFormat,
    private val adSize: AdSize?
) : MediationAdLoadCallback {

    override fun getLogTag(): String =
        adFormat.label + " > Bridge"

    /**
     * Locker during load operation and changing lists values.
     */
    private val lock = ReentrantLock()

    /**
     * A reference to the implementation of the ad loader from Core SDK.
     */
    private var adLoader: MediationAdLoader? = null

    /**
     * A cached request model for loading ad.
     */
    private var adUnitRequest: MediationAdUnitRequest? = null

    /**
     * The slot for the first wrapper waiting for the loaded ad.
     */
    private var primaryWrapper: CoreAdWrapper? = null

    /**
     * Second slot for a wrapper that starts loading while the primary one is pending.
     */
    private var secondaryWrapper: CoreAdWrapper? = null

    /**
     * Once set by onAdLoadFailure it is never cleared here, so every later load fails at once with
     * the same error.
     */
    private var loadError: AdError? = null
    /**
     * The core ad awaiting a wrapper or a loss report; null while a bid's content is loading and
     * after reportLoss takes it.
     */
    private var loadedAd: MediationAd? = null

    /**
     * Accepts a dot or comma decimal, e.g. "1.5" and "1,5" both give 1.5; null or text like "abc"
     * gives null, which load treats as an invalid floor.
     */
    private fun parseFloor(floor: String?): Double? {
        floor ?: return null
        try {
            return floor.toDouble()
        } catch (_: Throwable) {
        }
        try {
            return floor.replace(',', '.').toDouble()
        } catch (_: Throwable) {
        }
        return null
    }

    /**
     * Expects the unit's AdData, whose instance name carries this wrapper's floor; every early
     * exit releases the lock before telling the listener.
     */
    fun load(request: AdData, bridge: RewardedAdWrapper, listener: AdapterAdListener) {
        lock.lock()
        // Obtain floor from instance name
        val floor = CoreAdRegistry.getInstanceName(request)
        val adFloor = parseFloor(floor)
        if (adFloor == null) {
            lock.unlock()
            Log.println(Log.WARN, "CAS.AI", "$logTag: (D) Skip load with invalid floor: $floor")
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                10,
                "Invalid floor: " + floor
            )
            return
        }
        var priorWrapper = primaryWrapper
        // Once the primary wrapper owns an ad this core load is spent, so new floors get no fill.
        if (priorWrapper?.appliedAd != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Skip load with ad already applied")
            }
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                AdError.NO_FILL.code,
                AdError.NO_FILL.message
            )
            return
        }
        var error = loadError
        if (error != null) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                error.code,
                error.message
            )
            return
        }
        val wrapper = CoreAdWrapper(adFormat, adFloor, listener)
        bridge.wrapper = wrapper

        when {
            // The first pending load takes the primary slot and a second the secondary; a third
            // while both are pending is rejected.
            primaryWrapper == null -> primaryWrapper = wrapper
            secondaryWrapper == null -> {
                secondaryWrapper = wrapper
            }
            else -> {
                lock.unlock()
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: Invalid load state. Try to load more then 2 floors in same time"
                )
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                    10,
                    "Invalid state"
                )
                return
            }
        }

        if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${wrapper.logTag}: (D) Load core ad")
        }

        // A request already in flight is shared; if its ad already arrived, e.g. a core ad at 2.0
        // rejected by a 3.0 floor and kept in loadedAd, it is replayed so this new wrapper, say at
        // floor 1.0, can take it.
        val adRequest = this.adUnitRequest
        if (adRequest != null) {
            val ad = loadedAd
            lock.unlock()
            if (ad != null) {
                onAdLoadSuccess(adRequest, ad)
            }
            return
        }

        // Create a new ad request for the ad format
        val newRequest: MediationMutableAdUnitRequest = try {
            MediationAdFactory.buildRequest(adFormat)
        } catch (e: Throwable) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                e.message
            )
            return
        }
        // Set before unlock, so a parallel load sees the request in flight.
        adUnitRequest = newRequest
        lock.unlock()
        // Banner loaders carry the size taken from the banner request; other formats hold null and
        // skip this.
        adSize?.let { newRequest.setAdSize(it) }
        newRequest.setSourceId(AdSourceId.UNKNOWN)
        // This loader is the callback, so the result arrives in onAdLoadSuccess or
        // onAdLoadFailure.
        newRequest.initAndLoadAd(this)
    }

    fun getLoadedAd(): MediationAd? = loadedAd

    /**
     * Estimates a price just under the primary floor, never below 0.01: floor 3.0 gives 2.5, floor
     * 0.3 gives 0.01, and no primary wrapper gives 0.01.
     */
    fun getExpectedCost(): Double {
        val wrapper = primaryWrapper ?: return 0.01
        return max(wrapper.floor - 0.5, 0.01)
    }

    /**
     * Takes the remaining core ad out under the lock so it is handled once; a bid ad is told it
     * lost, using the expected cost when costPerMille is zero or less, and any other ad is
     * destroyed.
     */
    fun reportLoss(costPerMille: Double, winNetwork: Int) {
        lock.lock()
        if (primaryWrapper?.appliedAd != null) {
            Log.e("CAS.AI_C", "Invalid state. Destroy core ad after apply")
        }
        val ad = loadedAd
        loadedAd = null
        lock.unlock()
        if (ad == null) {
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.d("CAS.AI_C", "(D) Core adapter failed: " + loadError?.message)
            }
        } else {
            // Notice loss for a bid ad, otherwise destroy it
            if (ad is MediationAdBid) {
                try {
                    val revenue = if (costPerMille > 0.0) costPerMille else getExpectedCost()
                    ad.noticeLoss(102, revenue, winNetwork)
                } catch (e: Throwable) {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        "$logTag: Notice loss: " + Log.getStackTraceString(e)
                    )
                }
            } else {
                try {
                    ad.destroy()
                } catch (e: Throwable) {
                    Log.w("CAS.AI_C", "Destroy ad failed", e)
                }
            }
            if (MediationAdFactory.isDevLogsEnabled) {
                Log.d("CAS.AI_C", "(D) Core adapter loss")
            }
        }
    }

    /**
     * Called as soon as mediation process of the ad load operation has begun.
     */
    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        // Kept until a later success or failure clears it.
        adLoader = loader
    }

    /**
     * Called when ad load has failed.
     * @param request the ad request object on which ad load has failed.
     * @param error contains error related information when an ad load operation fails.
     */
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // The lock is reentrant, so this runs both from inside onAdLoadSuccess, which already
        // holds the lock, and from outside it.
        lock.lock()
        val wrapper = primaryWrapper
        val fallbackWrapper = secondaryWrapper
        // The error stays stored so later loads fail immediately, while clearing adUnitRequest
        // leaves nothing in flight.
        loadError = error
        adUnitRequest = null
        adLoader = null
        primaryWrapper = null
        secondaryWrapper = null
        lock.unlock()
        // Both waiting wrappers fail with the same error, outside the lock.
        wrapper?.fail(error)
        fallbackWrapper?.fail(error)
    }

    /**
     * Called when ad load has succeeded.
     * @param request the ad request object on which ad load succeeded.
     * @param ad represents the instance of the loaded ad.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        this.adLoader = null
        // Stored even when no wrapper waits, so a later load can replay it.
        loadedAd = ad

        var wrapper = primaryWrapper
        if (wrapper == null) {
            lock.unlock()
            val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                ad.sourceName
            } else {
                AdNetwork.getDisplayName(ad.sourceId)
            }
            Log.println(Log.ERROR, "CAS.AI", "$logTag > $network: (D) Core loaded but wrapper not found")
            return
        }

        if (wrapper.appliedAd != null) {
            lock.unlock()
            val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                ad.sourceName
            } else {
                AdNetwork.getDisplayName(ad.sourceId)
            }
            Log.println(Log.ERROR, "CAS.AI", "${wrapper.logTag} > $network: (D) Core already applied to wrapper")
            return
        }
        // Check if the ad price meets the minimum floor value.
        if (ad.costPerMille < wrapper.floor) {
            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "${wrapper.logTag}: (D) Skip load ad bellow floor")
            }
            val fallbackWrapper = secondaryWrapper
            val callFallback = fallbackWrapper != null
            primaryWrapper = fallbackWrapper
            secondaryWrapper = null
            lock.unlock()
            wrapper.fail(AdError.NO_FILL)

            // Read after the promotion, so it holds the former secondary; with no secondary the ad
            // stays in loadedAd for a later load.
            wrapper = primaryWrapper
            if (callFallback && wrapper != null && wrapper.appliedAd == null) {
                if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                    val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                        ad.sourceName
                    } else {
                        AdNetwork.getDisplayName(ad.sourceId)
                    }
                    Log.println(Log.VERBOSE, "CAS.AI", "${wrapper.logTag} > $network: (D) Handle second wrapper")
                }
                onAdLoadSuccess(request, ad)
            }
            return
        }

        // Loaded bid ad requires ad content loading
        if (ad is MediationAdBid) {
            // Prevent apply this object and when we get final object reassign loadedAd.
            loadedAd = null

            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                    ad.sourceName
                } else {
                    AdNetwork.getDisplayName(ad.sourceId)
                }
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "${wrapper.logTag} > $network: (D) Select loaded bid and try load ad content"
                )
            }

            // Build a new ad request object from the CAS ad request
            val bidRequest = try {
                MediationAdFactory.buildRequest(ad, this, request)
            } catch (e: Throwable) {
                lock.unlock()
                // A failed request build is treated as a core load failure and fails both
                // wrappers.
                onAdLoadFailure(request, AdError(e.message))
                return
            }

            // Marks the content load as in flight, so a parallel load shares it rather than
            // starting another core request; its result comes back through this loader, which was
            // passed to buildRequest.
            adUnitRequest = bidRequest
            lock.unlock()
            try {
                ad.loadAdContent(bidRequest, 0.001, AdSourceId.IRONSOURCE)
            } catch (e: Throwable) {
                onAdLoadFailure(request, AdError(e.message))
            }
            return
        } else {
            // Apply this CAS object and send to client
            wrapper.applyAd(ad)
            ad.listener = wrapper

            // Nothing is left in flight; later loads are refused with no fill by the applied-ad
            // check in load.
            adUnitRequest = null
            val fallbackWrapper = secondaryWrapper
            secondaryWrapper = null

            lock.unlock()

            if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                    ad.sourceName
                } else {
                    AdNetwork.getDisplayName(ad.sourceId)
                }
                Log.println(Log.DEBUG, "CAS.AI", "${wrapper.logTag} > $network: (D) Loaded ad content")
            }

            // Ad view formats get the banner form of the request; other formats get a plain load
            // callback.
            if (request.format.isAdView) {
                wrapper.onBannerLoaded(request.forBannerAd(), ad)
            } else {
                wrapper.onAdLoaded(ad)
            }

            if (fallbackWrapper != null) {
                if (MediationAdFactory.isDevLogsEnabled && CAS.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE,
                        "CAS.AI",
                        "${fallbackWrapper.logTag}: (D) Skip with primary ad loaded already"
                    )
                }
                // One core ad serves only one wrapper, so a waiting secondary gets no fill.
                fallbackWrapper.fail(AdError.NO_FILL)
            }
        }
    }
}
