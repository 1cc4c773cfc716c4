/*
 * Drives one ad request through mediation. loadAd checks its state, saves the requested format or
 * banner size to preferences, picks a loader unit with selectLoader, and enqueues itself on the
 * main adapter's per-format LoadQueue. Results come back through the MediationAdLoadCallback
 * methods: a bid starts a second content load, and a final success posts a delayed loaded callback
 * on the main thread. Failures destroy the current loader, send an analytics event, and then, by
 * error code, penalize and reload, reload in mode 3, schedule a backoff retry, or notify the
 * subclass. isLoading and isLoaded gate re-entry, and loadJob holds the single pending delayed
 * task.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.InitServices
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterState
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AdPreferences
import com.velvovik.internal.services.AdTrackingEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * context is nullable and is set to null once it has been handed to AppServices.initialize, so
 * subclasses cannot assume it stays set.
 */
internal abstract class BaseAdLoader(
    @JvmField var context: Context?,
    request: NativeAdRequest
) : MediationAdLoadCallback {

    /**
     * The constructor's NativeAdRequest, typed as AdContentRequest; failure handling clears its
     * unit, adapter and bidResponse, and selectLoader fills them in again.
     */
    @JvmField
    val adRequest: AdContentRequest = request

    override fun getLogTag(): String {
        return adRequest.format.label
    }

    /**
     * True from loadAd until a final success or failure callback; while it is true, loadAd returns
     * without doing anything.
     */
    @JvmField
    var isLoading = false

    /**
     * Set only on final success; once true, loadAd, scheduleRetry and scheduleLoadDelayed all
     * return early, and nothing in this class resets it.
     */
    @JvmField
    var isLoaded = false

    // Number of automatic retries; retrying stops after 50.
    @JvmField
    var retryCount = 0

    /**
     * The one pending delayed task, either a retry load or the loaded callback; each path that
     * posts a new task cancels the previous one first.
     */
    @JvmField
    var loadJob: CASJob? = null

    /**
     * Kept so that onAdLoadFailure can destroy a partly loaded ad; it is set to null on final
     * success and on every failure code except 8.
     */
    @JvmField
    var currentLoader: MediationAdLoader? = null

    /**
     * Load mode; 3 is set when retrying after a failed load.
     */
    @JvmField
    var loadMode = 0

    /**
     * Only ad view formats reload on their own, and only when the global loading mode is not 5.
     */
    @JvmField
    var autoReload = adRequest.format.isAdView
            && CAS.settings.loadingMode != 5

    /**
     * Starts true so the first loadAd initializes AppServices; selectLoader recomputes it from the
     * main adapter's init state on each selection.
     */
    @JvmField
    var waitingForInit = true

    //////////////////////////////////////////////////////////////////////
    // Mediation Ad Load Callback
    //////////////////////////////////////////////////////////////////////

    final override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        loader: MediationAdLoader?
    ) {
        currentLoader = loader
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        Log.println(Log.WARN, "CAS.AI", "${getLogTag()}: Failed: $error")

        // Cleared first so the reload paths below (scheduleLoad, handleLoadFailure) pass loadAd's
        // in-progress check.
        isLoading = false

        val code = error.code
        val contentRequest = request as? AdContentRequest
        var trackingReason = 0

        // For code 8 the current loader is left alive; for any other code it is destroyed if it is
        // a MediationAd, and the reference is dropped.
        if (code != 8) {
            try {
                (currentLoader as? MediationAd)?.destroy()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "${getLogTag()}: On Destroy ad" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
            currentLoader = null
        }
        loadJob?.cancelJob()
        loadJob = null

        val mainAdapter = MainAdapterRegistry.getOrCreateAdapter(request.casId)
        val services = mainAdapter.initServices
        // The event is sent only when createEvent returns one; it carries the error code, the
        // request's elapsed time and the load mode.
        services.analytics.createEvent(1)?.let { event ->
            event.setFormat(adRequest.format)
            event.params.key("error_code")
            event.params.value(code)
            event.params.key("latency")
            event.params.value(adRequest.elapsedMillis)
            event.setLoadMode(loadMode)
            CASHandler.work(event)
        }

        // Codes 1 and 7 only reset retryCount and fall through to the retry and notify steps.
        // Codes 8 and 9 set no reason. Code 10 sets reason 4 only for a "Core" unit. Any other
        // code gives 8 when the request had a bid response, 16 for a ContentLoadError, and 0
        // otherwise.
        when (code) {
            1, 7 -> {
                retryCount = 0
            }

            // The unit is captured before the request's unit, adapter and bid are cleared;
            // handleLoadFailure then penalizes it and reloads, and the subclass is never notified.
            // Without a unit, control falls through.
            2, 6 -> {
                contentRequest?.unit?.let {
                    val format = adRequest.format
                    adRequest.unit = null
                    adRequest.adapter = null
                    adRequest.bidResponse = null
                    CASHandler.post {
                        handleLoadFailure(
                            it, services, format, mainAdapter, error, this
                        )
                    }
                    return
                }
            }

            8, 9 -> {}

            // For example, code 10 on a unit labelled "CoreX" gives reason 4, while code 10 on any
            // other label gives 0 and goes on to notify.
            10 -> if (request.unitLabel.startsWith("Core")) {
                trackingReason = 4
            }

            else -> trackingReason = when {
                request.bidResponse != null -> 8

                error is ContentLoadError -> 16

                else -> 0
            }
        }

        // A nonzero reason with a known unit is tracked, the unit is cleared so selectLoader runs
        // again, and a mode 3 reload is posted at once instead of a failure being reported.
        // Without a unit, control falls through.
        if (trackingReason != 0) {
            contentRequest?.unit?.let {
                CASHandler.work(
                    AdTrackingEvent(
                        trackingReason,
                        request.casId,
                        error,
                        it.source.id,
                        adRequest.format,
                        it
                    )
                )
                adRequest.unit = null
                adRequest.adapter = null
                adRequest.bidResponse = null
                loadMode = 3
                scheduleLoad()
                return
            }
        }

        // Ad views schedule a backoff retry and still report the failure below.
        if (autoReload) {
            scheduleRetry()
        }

        // handleError runs first, on this thread; postFailure then calls onAdFailed on the main
        // thread.
        handleError(error)
        postFailure(error)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()
        // A bid is not the final ad. Its request is bound to this loader's request, and its
        // content loads with this loader as the callback, so the real result arrives in a later
        // onAdLoadSuccess or onAdLoadFailure call. isLoading stays true meanwhile.
        if (ad is MediationAdBid) {
            if (CAS.settings.debugMode) {
                val networkName: String = if (ad.sourceId == AdSourceId.CUSTOM) {
                    ad.sourceName
                } else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${getLogTag()} > $networkName: Loaded bid, init load ad content"
                )
            }
            (request as AdContentRequest).bindRequest(adRequest)
            val loadRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(
                    loadRequest,
                    0.0,
                    33
                )
                return
            } catch (e: Throwable) {
                // A throw from loadAdContent becomes a ContentLoadError failure, which the else
                // branch of onAdLoadFailure can turn into tracking reason 16.
                onAdLoadFailure(loadRequest, ContentLoadError("Load ad content", e))
                return
            }
        }

        currentLoader = null
        isLoaded = true
        isLoading = false

        handleError(null)

        val loadDelay = getLoadDelay()
        if (loadDelay > 0 && CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Wait of loaded callback after $loadDelay ms")
        }
        // onAdLoaded is delivered on the main thread after getLoadDelay ms. The task holds only a
        // weak reference to this loader, and because it is stored in loadJob, a later cancel drops
        // it.
        loadJob = CASHandler.main(loadDelay, LoadedCallbackTask(WeakReference(this), ad))
    }

    /**
     * Ad pause in milliseconds before notify loaded
     */
    open fun getLoadDelay(): Int {
        return AppServices.loadDelay()
    }

    //////////////////////////////////////////////////////////////////////
    // Ad loader
    //////////////////////////////////////////////////////////////////////

    fun scheduleLoad() {
        // Posting runs loadAd later on the handler rather than inside the current callback, and it
        // uses whatever format adRequest holds at that time.
        CASHandler.post { loadCurrentFormat(this) }
    }

    /**
     * Reload ad after [retryCount] * `reload_delay_sec` seconds
     */
    fun scheduleRetry() {
        // Linear backoff: with the default of 6 seconds, the first retry waits 6000 ms, the second
        // 12000 ms and the third 18000 ms. The delay falls back to 6 seconds when no adapter is
        // found for the CAS ID.
        if (retryCount > 50 || isLoaded) return
        retryCount++
        val mainAdapter = MainAdapterRegistry.findAdapter(adRequest.casId)
        val delay = mainAdapter?.config?.getIntParameter("reload_delay_sec", 6) ?: 6
        scheduleLoadDelayed(1000 * delay * retryCount)
    }

    /**
     * Start reload ad.
     *
     * @param delayMillis wait before loading next ad instance.
     */
    fun scheduleLoadDelayed(delayMillis: Int) {
        if (isLoaded) return
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Wait of automatic load ad after $delayMillis ms")
        }
        loadJob?.cancelJob()
        // RetryLoadTask holds only a weak reference to this loader.
        loadJob = CASHandler.post(delayMillis, RetryLoadTask(WeakReference(this)))
    }

    /**
     * Post [onAdFailed] in main thread with safe exception catcher.
     */
    fun postFailure(error: AdError) {
        CASHandler.main { notifyFailed(this, error) }
    }

    /**
     * Example: a getLoadDelay of 150000 is above 60000. Ad views then schedule a load after 90000
     * ms. Other formats log "1 minutes", since 90000 / 60000 uses integer division, and fail with
     * code 11. Delays up to 60000 load now, and the delay is applied later to the loaded callback.
     */
    open fun startLoad(loadContext: Context?, mode: Int) {
        val loadDelay = getLoadDelay()
        loadMode = mode
        if (loadDelay > 60_000) {
            if (autoReload) {
                scheduleLoadDelayed(loadDelay - 60_000)
                return
            }
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${getLogTag()}: Load ad will be available in " + (loadDelay - 60_000) / 60_000 + " minutes"
                )
            }
            postFailure(AdError(11))
            return
        }
        // A null argument keeps the existing context.
        if (loadContext != null) {
            context = loadContext
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Load ad instance [Mode $mode]")
        }
        scheduleLoad()
    }

    //////////////////////////////////////////////////////////////////////
    // Load ad content
    //////////////////////////////////////////////////////////////////////

    /**
     * Starts loading an ad of [format] unless a load is in progress or an ad is loaded.
     */
    open fun loadAd(format: AdFormat) {
        if (isLoading || isLoaded) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${getLogTag()}: Loading Ad in progress, please wait for the load response"
                )
            }
            return
        }

        // An empty CAS ID fails through the normal failure path with code 10, so analytics and
        // retry rules still apply.
        if (adRequest.casId.isEmpty()) {
            onAdLoadFailure(
                adRequest,
                AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID`" +
                            " to set CAS ID for your application" +
                            " or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }

        loadJob?.cancelJob()
        loadJob = null
        isLoading = true
        // Saved so that later scheduleLoad and retry calls reload the same format.
        adRequest.format = format

        var loadingContext = context
        // Before initialization, the caller's context is handed to AppServices.initialize and
        // this loader's reference is cleared. Without any context, the load fails with code 0.
        if (waitingForInit) {
            if (loadingContext != null) {
                AppServices.initialize(loadingContext)
                context = null
            } else {
                loadingContext = AppServices.activityTracker.application
                if (loadingContext == null) {
                    onAdLoadFailure(
                        adRequest,
                        AdError(
                            0,
                            "Application context not found"
                        )
                    )
                    return
                }
            }
        }

        val mainAdapter = MainAdapterRegistry.getOrCreateAdapter(adRequest.casId)
        // Preferences are written and a loader is selected only before init or when no unit is
        // held; a unit kept after a code 1 or 7 failure is reused.
        if (waitingForInit || adRequest.unit == null) {
            if (format.isAdView && adRequest is MediationBannerAdRequest) {
                val sharedPref = AppServices.sharedPreferences()
                val adSize = adRequest.adSize
                val sizeId = adRequest.adSizeId
                // Example: an inline size with sizeId 3 gives 48 | 0 = 48; an adaptive size with
                // sizeId 1 gives 8 | 2 = 10; a plain size with sizeId 0 gives 0 | 1 = 1.
                var bits = when {
                    adSize.isAdaptive -> 8
                    adSize.isInline -> if (sizeId == 3) {
                        48
                    } else 32
                    else -> 0
                }
                bits = bits or when (sizeId) {
                    0 -> 1
                    1 -> 2
                    2 -> 4
                    else -> 0
                }
                AdPreferences.saveBannerFlags(sharedPref, bits, adRequest.casId)
            } else {
                AdPreferences.saveFormatBit(
                    AppServices.sharedPreferences(), format.bit, adRequest.casId
                )
            }

            selectLoader(mainAdapter)
        }

        // All ad view formats share the first queue
        val formatIndex = if (adRequest.format.isAdView) {
            0
        } else adRequest.format.value
        // Each queue is created on first use and stored on the main adapter, so every later loader
        // with the same index shares it.
        var queue = mainAdapter.requestQueues[formatIndex]
        if (queue == null) {
            queue = LoadQueue()
            mainAdapter.requestQueues[formatIndex] = queue
        }
        queue.enqueue(this, mainAdapter)
    }

    /**
     * Selects the loader unit for [adRequest].
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        adRequest.unitId = ""
        // Until the main adapter is initialized, the request points at the shared main unit
        // with the main adapter, and initialization is re-checked on the next load.
        waitingForInit = !mainAdapter.isInitialized()
        if (waitingForInit) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Ads has not been initialized yet")
            }
            adRequest.unit = MainAdapterRegistry.mainUnit
            adRequest.adapter = mainAdapter
            return
        }
        // Cleared so that each exit below sets a fresh unit and adapter.
        adRequest.unit = null
        adRequest.adapter = null

        // Each pass tries the first core candidate, and a candidate with no adapter is penalized
        // before the next pass. The loop returns only when a candidate has an adapter or no
        // candidate is left.
        while (true) {
            val services = mainAdapter.initServices
            val format = adRequest.format
            // Candidates are cached per format under services.lock and built at most once. An
            // empty list stays cached, so later calls get null without scanning the weights again.
            val coreUnit = synchronized(services.lock) {
                val candidates = services.candidatesByFormat[format.value]
                if (candidates != null) {
                    candidates.firstOrNull()
                } else {
                    // Build the core candidates once per format from units with a positive weight
                    val list = ArrayList<MediationUnitInfo>()
                    services.candidatesByFormat[format.value] = list
                    val weights = services.config.unitWeights[format.value]
                    if (weights != null && weights.isNotEmpty()) {
                        // Example: weights [0.5, 0, 1.0] for units "Core A", "Core B" and "Other
                        // C" keep only index 0, because index 1 has zero weight and index 2 is not
                        // labelled "Core".
                        weights.forEachIndexed { index, weight ->
                            if (weight > 0f) {
                                val unit = services.config.units.getOrNull(index)
                                if (unit != null && unit.label.startsWith("Core")) {
                                    list.add(unit)
                                }
                            }
                        }
                        list.firstOrNull()
                    } else null
                }
            }
            // Without a core candidate, the format's own loader from findConfigLoader is used. If
            // there is none, the request falls back to the main unit.
            if (coreUnit == null) {
                val config = services.config
                findConfigLoader(config)?.let { defaultUnit ->
                    adRequest.unit = defaultUnit
                    val optAdapter = defaultUnit.source.adapterFor(true)
                    adRequest.adapter = optAdapter
                    if (CAS.settings.debugMode) {
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            "${getLogTag()}: Select direct ${defaultUnit.source.displayName} loader"
                        )
                    }
                    return
                }
                adRequest.unit = MainAdapterRegistry.mainUnit
                adRequest.adapter = mainAdapter
                return
            }

            val optAdapter = coreUnit.source.adapterFor(true)
            // AdapterState.NONE means no usable adapter for this source, so the unit is penalized
            // below instead of being selected.
            if (optAdapter !== AdapterState.NONE) {
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "${getLogTag()}: Select core " + coreUnit.source.displayName + " loader"
                    )
                }
                MainAdapterRegistry.currentCasId = adRequest.casId
                adRequest.unit = coreUnit
                adRequest.adapter = optAdapter
                // The chosen adapter's config is reloaded with true each time a core unit is
                // selected.
                optAdapter.config.reload(true)
                return
            }
            Log.println(
                Log.WARN, "CAS.AI",
                "${getLogTag()}: " +
                        "Ads configuration requires integration of" +
                        " ${coreUnit.source.displayName}" +
                        " adapter version ${coreUnit.source.adapterVersion}." +
                        " Please contact your account manager for support."
            )
            services.penalizeUnit(adRequest.format, coreUnit)
        }
    }

    /**
     * The default returns null, so the base class goes straight from a missing core unit to the
     * main unit; subclasses may return a direct unit.
     */
    open fun findConfigLoader(config: AdConfig): MediationUnitInfo? {
        return null
    }

    /**
     * Called on loaded with [error] or null if ad loaded successfully.
     */
    open fun handleError(error: AdError?) {
        // A null error reports success to the request.
        adRequest.reportMainError(error)
    }

    abstract fun onAdFailed(error: AdError)
    abstract fun onAdLoaded(ad: MediationAd)

    //////////////////////////////////////////////////////////////////////
    // Static Utils
    //////////////////////////////////////////////////////////////////////

    companion object {

        /**
         * Loads an ad of the current format of [loader].
         */
        @JvmStatic
        fun loadCurrentFormat(loader: BaseAdLoader) {
            loader.loadAd(loader.adRequest.format)
        }

        /**
         * Call [BaseAdLoader.onAdFailed] for [loader] safely.
         */
        @JvmStatic
        fun notifyFailed(loader: BaseAdLoader, error: AdError) {
            // Exceptions from the subclass are caught and logged, so they never reach the handler
            // that posted this call.
            try {
                loader.onAdFailed(error)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    loader.getLogTag() + ": On Ad Failed" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }

        @JvmStatic
        fun handleLoadFailure(
            unitInfo: MediationUnitInfo,
            initServices: InitServices,
            format: AdFormat,
            mainAdapter: MainAdAdapter,
            error: AdError,
            loader: BaseAdLoader
        ) {
            // A "Core" unit is penalized in the init services. For any other unit, every unit with
            // the same source in both the waterfall and bidding lists of the format's controller
            // is penalized, except for custom sources. If the format has no controller, no unit is
            // penalized.
            val isCoreWaterfall = unitInfo.label.startsWith("Core")
            if (isCoreWaterfall) {
                initServices.penalizeUnit(format, unitInfo)
            } else {
                val controller = mainAdapter.controllers[format.value]
                if (controller != null) {
                    val sourceId = unitInfo.source.id
                    if (sourceId != AdSourceId.CUSTOM) {
                        controller.penalizeUnits(
                            controller.waterfall, sourceId, error
                        )
                        controller.penalizeUnits(
                            controller.bidding, sourceId, error
                        )
                    }
                }
            }

            // The reload runs with mode 3, and loadAd selects a new loader because the caller
            // cleared adRequest.unit.
            loader.loadMode = 3
            loader.loadAd(format)
        }
    }
}
