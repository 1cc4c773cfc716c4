/*
 * Runs one ad request against a mediation source: it picks the source adapter, fills in the unit
 * id, initializes the adapter, and then either collects bidding signals or loads ad content. Entry
 * points `initAndLoadAd` and `initAndCollectSignals` store a weakly held callback and call
 * `initializeAdapter`. The adapter answers through `onInitAdSuccess`, which collects signals while
 * a signal callback is alive and otherwise loads content. Loading goes from `loadAdContent`
 * through `loadAd` and `startLoad` to `createLoader`, and the loader reports back through
 * `onAdLoaded` or `onFailure`. Clearing a callback marks that phase complete, and `lock` guards
 * the shared `params` map.
 */
package com.velvovik.internal.content

import android.util.Log
import android.content.ActivityNotFoundException
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.http.addUserAgent
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.AdapterStub
import com.velvovik.internal.mediation.MediationAdapterTask
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import okhttp3.Request

/**
 * Base class for per-format requests. Its `format` can switch to NATIVE during unit id resolution,
 * so later steps read the current value rather than the constructor argument.
 */
@Suppress("PropertyName")
internal abstract class AdContentRequest(
    final override var format: AdFormat,
    casId: String
) : AdRequestBase(casId), MediationAdUnitRequest, MediationInitAdCallback,
        MediationAdSignalRequest, MediationMutableAdUnitRequest,
        MediationAdContentRequest {

    /**
     * An empty value means the unit id is not resolved yet. `initializeAdapter` fills it only
     * while it is empty, and `getUnitId` returns it directly for key "id" once it is set.
     */
    final override var unitId = ""
    /**
     * Null means a plain load. This enables the agent path in `createLoader` and gives precision 2
     * instead of 1 when the floor is copied into an ad's price.
     */
    final override var bidResponse: String? = null
    final override var floor = 0.0
        set(value) {
            field = value
        }

    /**
     * Set by `setSourceId` or cached by `resolveAdapter`. `loadAd` fails at once while it is still
     * null.
     */
    var adapter: MediationAdapterBase? = null

    /**
     * Held weakly through `AdapterHolder`. It is cleared after success and after most failures, so
     * late results are treated as arriving after the request completed.
     */
    @JvmField
    val loadCallbackRef = AdapterHolder<MediationAdLoadCallback>(null)
    /**
     * While this callback is alive, `onInitAdSuccess` collects signals instead of loading, and
     * `onFailure` reports to it instead of to the load callback.
     */
    @JvmField
    val signalCallbackRef = AdapterHolder<MediationAdSignalCallback>(null)

    /**
     * Prefers the load callback's tag, so logs match the loader. Otherwise it builds a tag from
     * the format label and the adapter's tag.
     */
    final override fun getLogTag(): String {
        getLoadCallback()?.logTag?.let { return it }
        return format.label + " > " + (adapter?.logTag ?: "(Adapter not set)")
    }

    /**
     * A unit's parameters take precedence over those held by the base request.
     */
    final override fun getParameter(key: String): Any? {
        unit?.getParameter(key)?.let { return it }
        return super.getParameter(key)
    }

    /**
     * Each of these casts throws `ClassCastException` when the concrete request does not implement
     * the requested interface.
     */
    final override fun forBannerAd(): MediationBannerAdRequest = this as MediationBannerAdRequest

    final override fun forNativeAd(): MediationNativeAdRequest = this as MediationNativeAdRequest

    final override fun forScreenAd(): MediationScreenAdRequest = this as MediationScreenAdRequest

    /**
     * The callback is stored before initializing so that `onInitAdSuccess` finds it and continues
     * with `collectSignals`.
     */
    final override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initializeAdapter()
    }

    /**
     * Stores the callback, resolves the adapter (which reports its own failures), and then runs
     * the collection on a thread chosen from the adapter config.
     */
    final override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        val adapter = resolveAdapter() ?: return
        val runnable = Runnable {
            // Set again when the runnable actually runs, so the reference is current at the moment
            // of collection.
            setSignalCallback(callback)
            // Start time for the `elapsedMillis` value logged by `onSuccess`.
            timestamp = System.currentTimeMillis()
            if (CAS.settings.debugMode)
                Log.println(
                    Log.DEBUG, "CAS.AI", "$logTag: Collect signals [$unitId"
                            + "; ${if (CASHandler.isMainThread()) "UI" else "BG"}]"
                )

            try {
                adapter.collectSignals(this)

                // If no result arrived during `collectSignals`, any previous job is cancelled and
                // this request is posted to run after 3000 ms. `onSuccess` calls `cancelJob`
                // first.
                if (signalCallbackRef.reference?.get() != null) {
                    cancelJob()
                    CASHandler.post(3000, this)
                }
            } catch (e: ActivityNotFoundException) {
                // A missing Activity is reported as code 0 rather than as a generic exception
                // error.
                onFailure(
                    AdError(
                        0,
                        "Required context (Activity) not found"
                    )
                )
            } catch (t: Throwable) {
                // Any other throwable goes to `onFailure`, which routes it to the signal callback
                // while one is alive.
                onFailure(ContentLoadError("Collect signals exception", t))
            }
        }

        // The "in_ui_signals" config value picks the thread: 1 means the main thread. It defaults
        // to 1 only for INMOBI, so other sources post to `CASHandler` unless configured otherwise.
        val createInUI = adapter.config.getIntParameter(
            "in_ui_signals", if (adapter.config.sourceId == AdSourceId.INMOBI) 1 else 0
        ) == 1
        if (createInUI) {
            CASHandler.main(runnable)
        } else {
            CASHandler.post(runnable)
        }
    }

    /**
     * Called from `onInitAdSuccess`. If the load callback was collected or cleared, the request is
     * reported to the main adapter queue with a null error instead of loading.
     */
    final override fun loadAdContent() {
        val callback = getLoadCallback()
        if (callback == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process")
            reportMainError(null)
            return
        }
        loadAd(callback)
    }

    /**
     * The callback is stored first so that every failure path below can reach it through
     * `onFailure`.
     */
    final override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        val adapter = adapter
        if (adapter == null) {
            onFailure(ContentLoadError("Not set required info to load ad", Error()))
            return
        }
        // A main adapter whose `BaseAdLoader` is still waiting for init does not load now.
        // `bindMainAdapter` is posted instead, and it re-enters through `initializeAdapter` and
        // `onInitAdSuccess`.
        if (adapter is MainAdAdapter && callback is BaseAdLoader && callback.waitingForInit) {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.VERBOSE, "CAS.AI", "${callback.logTag}: Restart load process after Main adapter initialized"
                )
            CASHandler.post {
                bindMainAdapter(callback, adapter, this)
            }
            return
        }
        val runnable = Runnable { loadSourceAd(this) }
        // "in_ui_load" is a bit mask ANDed with this format's bit, and only a set bit selects the
        // main thread. Example: INMOBI defaults to `format.bit`, so the AND keeps the bit and the
        // load runs on the UI thread. The default 0 (for instance GOOGLE_ADS native) sends it to
        // `postIO`. A config value holding only other formats' bits also goes to `postIO`.
        val createInUI = adapter.config.getIntParameter(
            "in_ui_load", when (adapter.config.sourceId) {
                AdSourceId.GOOGLE_ADS -> if (format == AdFormat.NATIVE
                ) 0 else format.bit
                AdSourceId.KIDOZ, AdSourceId.PRADO -> if (format.isAdView) 0 else format.bit
                AdSourceId.INMOBI -> format.bit
                else -> 0
            }
        ) and format.bit == format.bit
        if (createInUI) {
            CASHandler.main(runnable)
        } else {
            CASHandler.postIO(runnable)
        }
    }

    /**
     * Lets the `BaseAdLoader` select the main adapter, then stores the callback again and restarts
     * initialization for the given request.
     */
    private fun bindMainAdapter(
        callback: MediationAdLoadCallback,
        adapter: MediationAdapterBase,
        request: AdContentRequest
    ) {
        (callback as BaseAdLoader).selectLoader(adapter as MainAdAdapter)
        request.setLoadCallback(callback)
        request.initializeAdapter()
    }

    /**
     * Leaves the signal callback untouched. `onInitAdSuccess` loads content only while no signal
     * callback is alive.
     */
    final override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initializeAdapter()
    }

    /**
     * UNKNOWN selects the main unit and the main adapter for `casId`. A sourceId equal to the
     * current adapter's keeps everything as is. Any other id clears the unit and takes the
     * registry adapter, allowing it to initialize.
     */
    final override fun setSourceId(sourceId: Int) {
        if (sourceId == AdSourceId.UNKNOWN) {
            unit = MainAdapterRegistry.mainUnit
            adapter = MainAdapterRegistry.findAdapter(casId)
            return
        }

        val sourceAdapter = adapter
        if (sourceAdapter != null && sourceAdapter.config?.sourceId == sourceId) {
            return
        }

        unit = null
        adapter = AdapterRegistry.getByIndex(sourceId).adapterFor(allowInitialize = true)
    }

    /**
     * Returns the cached adapter if there is one. Otherwise it takes one from the unit's source
     * and caches it. Both failures call `onFailure` and return null, so callers just stop.
     */
    fun resolveAdapter(): MediationAdapterBase? {
        var source = adapter
        if (source != null) return source

        val unitSource = unit?.source
        source = unitSource?.adapterFor(allowInitialize = true)
        if (source == null) {
            onFailure(ContentLoadError("Not set required info to load ad", Error()))
            return null
        }
        // The disabled stub is reported as error code 7 and is never cached.
        if (source === AdapterStub.disabledAdapter) {
            onFailure(AdError(7))
            return null
        }

        adapter = source
        return source
    }

    fun getLoadCallback(): MediationAdLoadCallback? {
        return loadCallbackRef.reference?.get()
    }

    /**
     * Passing null clears the reference, which is how completion is marked.
     */
    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        signalCallbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    /**
     * For key "id" the resolved `unitId` wins. Otherwise the parameter is
     * `"<format.field>_<key>"`, with "mrec" appended for MEDIUM_RECTANGLE when `moveToNative` is
     * set and `useMrecSuffix` is off. A missing required id reports code 10 and still returns
     * null.
     */
    final override fun getUnitId(key: String, required: Boolean, moveToNative: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }
        var param = format.field + "_" + key
        if (moveToNative && !MainAdapterRegistry.useMrecSuffix
            && format == AdFormat.MEDIUM_RECTANGLE
        ) param += "mrec"

        val value = getStrParameter(param)
        if (!value.isNullOrEmpty()) {
            return value
        }
        if (required) {
            onFailure(
                AdError(
                    10, "Required " + format.label
                            + " Unit Id not set for key '" + key + "'"
                )
            )
        }
        return null
    }

    /**
     * For non-main adapters with no unit id yet, it resolves one before initializing. Label-based
     * sources take the unit label. Other sources try their source-specific key first and then
     * "id". Example: GOOGLE_ADS tries "AdUnit", then "id", and if both are missing it reports code
     * 10 naming "AdUnit".
     */
    fun initializeAdapter() {
        var source = resolveAdapter() ?: return

        if (source !is MainAdAdapter && unitId.isEmpty()) {
            val sourceConfig = source.config
            val sourceId = sourceConfig.sourceId
            // These sources identify the unit by its label instead of an id parameter
            val defaultParam = when (sourceId) {
                AdSourceId.KIDOZ, AdSourceId.STARTIO, AdSourceId.CROSSPROMO, AdSourceId.PRADO,
                AdSourceId.LAST_PAGE_AD, AdSourceId.UNKNOWN -> null
                else -> "id"
            }
            val paramKey = getUnitIdParamKey(sourceId)
            if (defaultParam == null) {
                unitId = getUnitLabel()
            } else if (paramKey == null ||
                !resolveUnitIdParam(sourceConfig, paramKey)
            ) {
                if (!resolveUnitIdParam(sourceConfig, defaultParam)) {
                    onFailure(
                        AdError(
                            10, "Required " + format.label
                                    + " Unit Id not set for key '" + (paramKey ?: defaultParam) + "'"
                        )
                    )
                    return
                }
            }
        }
        try {
            // An initializer is returned only for a source that needs setup. The unit is copied
            // only if the config has none, the params are copied under `lock`, and then
            // `initialize` is called, which later answers through `onInitAdSuccess` or
            // `onInitAdFailure`.
            val sourceInit = source.config.initWithCasId(casId, this)
            if (sourceInit != null) {
                if (source.config.unit == null) source.config.unit = unit

                synchronized(lock) {
                    params?.forEach {
                        sourceInit.setParameter(it.key, it.value)
                    }
                }
                sourceInit.initialize()
            }
        } catch (e: Throwable) {
            // Exceptions from init or parameter copying become a load or signal failure through
            // `onFailure`.
            onFailure(ContentLoadError("Initialize adapter exception", e))
        }
    }

    // Source-specific parameter key of the unit id, or null when only "id" applies.
    private fun getUnitIdParamKey(sourceId: Int): String? {
        return when (sourceId) {
            AdSourceId.GOOGLE_ADS -> "AdUnit"
            AdSourceId.LIFTOFF_MONETIZE, AdSourceId.UNITY_ADS -> "PlacementID"
            AdSourceId.APPLOVIN -> "zoneID"
            AdSourceId.INMOBI -> "PlacementID"
            else -> null
        }
    }

    /**
     * For non-native formats it first looks up `"<format>_<native>_<key>"`. For ad-view formats
     * with key "id" it also tries the same name without the last separator. A hit switches
     * `format` to NATIVE. Otherwise it reads `"<format>_<key>"`, optionally with an "mrec" suffix.
     * A found value becomes `unitId` through `toString` and returns true.
     */
    fun resolveUnitIdParam(
        sourceConfig: MediationAdapterTask,
        key: String
    ): Boolean {
        var value: Any? = null
        if (format != AdFormat.NATIVE) {
            var prefix = format.field + "_" + AdFormat.NATIVE.field + "_"
            value = getParameter(prefix + key)
            if (value == null && format.isAdView && key == "id") {
                prefix = format.field + "_" + AdFormat.NATIVE.field
                value = getParameter(prefix + key)
            }
            // Changing `format` here affects the log tag, the loader chosen in `createLoader` and
            // the queue index in `reportMainError`.
            if (value != null) format = AdFormat.NATIVE
        }
        if (value == null) {
            var param = format.field + "_" + key
            if (!MainAdapterRegistry.useMrecSuffix && format == AdFormat.MEDIUM_RECTANGLE) {
                // The "uniq_mrec" config decides the suffix. It defaults to 1 for the listed
                // source ids and 0 for all others.
                param += if (sourceConfig.getIntParameter(
                        "uniq_mrec",
                        when (sourceConfig.sourceId) {
                            1, 5, 11, 14, 16, 24, 27, 29, 19, 20 -> 1
                            else -> 0
                        }
                    ) == 1
                ) "mrec" else ""
            }
            value = getParameter(param)
        }
        if (value != null) {
            unitId = value.toString()
            return true
        }
        return false
    }

    /**
     * Reports code 10. Used by `createLoader` for format values it has no branch for.
     */
    fun failNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    /**
     * Does nothing when no main adapter exists for `casId`. Ad-view formats share queue index 0,
     * and other formats use `format.value`. The `LoadQueue` is created on first use, then told
     * that this request completed, with a null error in the lost-callback cases.
     */
    fun reportMainError(e: AdError?) {
        val adapter = MainAdapterRegistry.findAdapter(casId) ?: return
        val index = if (format.isAdView) 0 else format.value
        adapter.requestQueues.let {
            (it[index] ?: LoadQueue().also {
                adapter.requestQueues[index] = it
            }).onRequestCompleted(this, e)
        }
    }

    /**
     * For a `MediationAdapter` with no bid response and a unit, it first tries the agent API.
     * Values 0 and 6 use the request's banner size and 5 uses the medium rectangle size.
     * `NotImplementedError` falls through silently, and other throwables are only logged. Without
     * an agent it calls the `loadAd` overload for the format, and unknown values fail and return
     * null.
     */
    open fun createLoader(base: MediationAdapterBase): MediationAdLoader? {
        if (base is MediationAdapter) {
            val unit = unit
            if (bidResponse == null && unit != null) {
                var agent: MediationAgent? = null
                try {
                    when (format.value) {
                        0, 6
                            -> agent = base.initBanner(unit, (this as MediationBannerAdRequest).adSize)
                        5 -> agent = base.initBanner(unit, AdSize.MEDIUM_RECTANGLE)
                        1 -> agent = base.initInterstitial(unit)
                        2 -> agent = base.initRewarded(unit)
                        else -> {}
                    }
                } catch (e: NotImplementedError) {
                } catch (t: Throwable) {
                    if (CAS.settings.debugMode)
                        Log.d("CAS.AI", "$logTag: (Obsolete) Create agent failed: $t")
                }
                if (agent != null) return agent
            }
        }
        return when (format.value) {
            0, 5, 6
                -> base.loadAd(this as MediationBannerAdRequest)
            1 -> base.loadAd(this as MediationInterstitialAdRequest)
            4 -> base.loadAd(this as MediationNativeAdRequest)
            2 -> base.loadAd(this as MediationRewardedAdRequest)
            3 -> base.loadAd(this as MediationAppOpenAdRequest)
            else -> {
                failNotImplemented()
                null
            }
        }
    }

    /**
     * Checks the callback and the adapter, stamps the start time, then gets a loader either from
     * the agent or from `createLoader`. Work loading runs on the current thread, and UI loading is
     * posted to the main thread afterwards. A failure in work loading returns before the UI step.
     */
    fun startLoad(agent: MediationAgent?) {
        if (getLoadCallback() == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process")
            reportMainError(null)
            return
        }

        val source = resolveAdapter() ?: return
        if (CAS.settings.debugMode) Log.println(
            Log.DEBUG, "CAS.AI", "$logTag: Load Ad [" + unitId + "; " + "\$" + AppServices.priceFormat.format(floor)
                    + "; " + (if (CASHandler.isMainThread()) "UI" else "BG")
                    + "; " + (bidResponse?.let { it.take(40).replace("\n", "") + "..." } ?: "") + ']'
        )

        timestamp = System.currentTimeMillis()
        var loader: MediationAdLoader? = agent
        if (loader == null) {
            try {
                loader = createLoader(source)
            } catch (e: ActivityNotFoundException) {
                onFailure(
                    AdError(
                        0,
                        "Required context (Activity) not found"
                    )
                )
                return
            } catch (t: Throwable) {
                onFailure(ContentLoadError("Adapter loader exception", t))
                return
            }
        }

        // `onAdLoadBegin` is told even when the loader is null, which happens after
        // `failNotImplemented` or an empty `createLoader` result. The request then stops.
        getLoadCallback()?.onAdLoadBegin(this, loader)
        if (loader == null) return

        // Fills in the unit id and source before the loader starts, so early callbacks see them.
        if (loader is MediationAd) prepareAd(loader)
        if (loader is MediationAdLoaderWork) try {
            loader.loadAd(this)
        } catch (e: ActivityNotFoundException) {
            onFailure(
                AdError(
                    0,
                    "Required context (Activity) not found"
                )
            )
            return
        } catch (t: Throwable) {
            onFailure(ContentLoadError("Loader Work exception", t))
            return
        }

        if (loader is MediationAdLoaderUI) CASHandler.main {
            try {
                (loader as MediationAdLoaderUI).loadAdUI(this)
            } catch (e: ActivityNotFoundException) {
                onFailure(
                    AdError(
                        0,
                        "Required context (Activity) not found"
                    )
                )
            } catch (t: Throwable) {
                onFailure(ContentLoadError("Loader UI exception", t))
            }
        }
    }

    /**
     * An alive signal callback takes this failure and is cleared, and the load callback is left
     * untouched. Otherwise the load callback is notified. Code 8 keeps that callback set so later
     * results can still arrive, while every other code clears it. Exceptions thrown by callbacks
     * are logged and never rethrown.
     */
    final override fun onFailure(error: AdError) {
        signalCallbackRef.reference?.get()?.let {
            super.onFailure(error)
            setSignalCallback(null)
            try {
                it.onSignalAdFailure(error)
            } catch (t: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": Signal failure" + ExceptionFormatter.format(t, StringBuilder(": "))
                )
            }
            return
        }

        super.onFailure(error)
        val callback = getLoadCallback()
        if (callback == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Ad load failure after request completed")
            reportMainError(null)
            return
        }

        if (error.code != 8) {
            setLoadCallback(null)
        }

        // `removeParameter` makes the loss notice fire at most once per stored URL. URLs that
        // still contain the unreplaced `${AUCTION_LOSS}` placeholder are not sent.
        removeParameter("cas_loss_url")?.let {
            val url = it.toString()
            if (!url.contains("\${AUCTION_LOSS}")) {
                if (CAS.settings.debugMode) Log.println(
                    Log.VERBOSE, "CAS.AI", "$logTag: Loss notice on load content failed"
                )
                Request.Builder().url(url).addUserAgent()
                    .let { TrackingRequest(it, this, 0) }
                    .run()
            }
        }

        try {
            var adapterError = error
            val unit = unit
            // Code 10 errors get the source's display name as a prefix, unless the source is
            // UNKNOWN or the unit label starts with "Core".
            if (unit != null && adapterError.code == 10
                && unit.source.id != AdSourceId.UNKNOWN
                && !unit.label.startsWith("Core")
            ) {
                val sourceName = unit.source.displayName
                adapterError = AdError(adapterError.code, "$sourceName: ${adapterError.message}")
            }
            callback.onAdLoadFailure(this, adapterError)
        } catch (t: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", logTag + ": Load failure" + ExceptionFormatter.format(t, StringBuilder(": ")))
        }
    }

    /**
     * The pending job is cancelled first. The callback is cleared before it is notified, so a
     * repeated success only logs a warning.
     */
    final override fun onSuccess(signalsData: String) {
        cancelJob()
        signalCallbackRef.reference?.get()?.let { callback ->
            setSignalCallback(null)
            if (CAS.settings.debugMode) Log.d(
                "CAS.AI", "$logTag: Signals [${elapsedMillis} ms]: "
                        + signalsData.replace('\n', ' ')
            )
            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (t: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": Signal success" + ExceptionFormatter.format(t, StringBuilder(": "))
                )
            }
        } ?: Log.println(Log.WARN, "CAS.AI", "$logTag: Collect signals success but callback is not set")
    }

    final override fun onInitAdFailure(error: AdError) {
        // Init error. Inherits base logic
        onFailure(error)
    }

    /**
     * The same init result serves both flows. The signal callback's presence decides the next
     * step, and a missing load callback is handled inside `loadAdContent`.
     */
    final override fun onInitAdSuccess() {
        signalCallbackRef.reference?.get()?.let {
            // Init OK. Continue getting signals
            collectSignals(it)
        } ?: run {
            // Init OK. Start request ad
            loadAdContent()
        }
    }

    /**
     * Default accepts every request, and subclasses may restrict it.
     */
    open fun canHandle(request: AdContentRequest): Boolean = true

    /**
     * Only fills gaps. An empty unit id takes this request's id. An UNKNOWN source takes the
     * unit's source id, and its display name too when that source is CUSTOM. Without a unit, the
     * adapter's config source id is used.
     */
    fun prepareAd(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == AdSourceId.UNKNOWN) {
            val unit = unit
            if (unit != null) {
                ad.sourceId = unit.source.id
                if (unit.source.id == AdSourceId.CUSTOM) {
                    ad.sourceName = unit.source.displayName
                }
            } else {
                adapter?.let {
                    ad.sourceId = it.config.sourceId
                }
            }
        }
    }

    /**
     * Without a load callback the ad is destroyed, because nobody would own it. Otherwise it moves
     * the bid creative id once, attaches extras, fills the price from the floor when it is
     * missing, then clears the callback before reporting success.
     */
    fun onAdLoaded(request: MediationAdUnitRequest?, ad: MediationAd) {
        cancelJob()
        prepareAd(ad)
        val callback = getLoadCallback()
        if (callback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag > ${
                    if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else
                        AdNetwork.getDisplayName(ad.sourceId)
                }: Ad loaded after request completed. Ad destroying cause request callback not set."
            )

            try {
                ad.destroy()
            } catch (t: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", logTag + ": On Destroy" + ExceptionFormatter.format(t, StringBuilder(": ")))
            }

            return
        }

        val bidCrid = removeParameter("cas_bid_crid") as? String
        if (bidCrid != null && ad.creativeId == null) {
            ad.creativeId = bidCrid
        }

        // Params are copied into extras the ad already has. Non-bid ads without extras get new
        // `ExtrasParams`, holding a copy of the params or null when they are empty. These carry
        // the unit label when the ad's source matches the unit, and "Lost" otherwise.
        synchronized(lock) {
            if (!params.isNullOrEmpty()) {
                ad.extras?.let { extras ->
                    params?.forEach {
                        extras.setParameter(it.key, it.value)
                    }
                }
            }
            if (unit != null && ad.extras == null && ad !is MediationAdBid) {
                val customParams = params?.let { if (it.isEmpty()) null else HashMap(it) }
                ad.extras = if (unit!!.source.id == ad.sourceId) {
                    ExtrasParams(customParams, unit!!.label, "cas", unit!!.source)
                } else {
                    ExtrasParams(
                        customParams,
                        "Lost",
                        "cas",
                        AdapterRegistry.getByIndex(ad.sourceId)
                    )
                }
            }
        }

        // Example: with `floor` 1.5 and no bid response, an ad reporting 0.0 gets `costPerMille`
        // 1.5 and precision 2. With a bid response it would get precision 1. Bid ads and ads with
        // precision 0 keep their values.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0
            && ad !is MediationAdBid
        ) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null)
                2 else 1
        }
        if (CAS.settings.debugMode) {
            Log.d(
                "CAS.AI",
                "$logTag > ${
                    if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else
                        AdNetwork.getDisplayName(ad.sourceId)
                }: " + (if (ad is MediationAdBid) "Bid "
                else "Content loaded ") + "\$" + AppServices.priceFormat.format(ad.costPerMille)
                        + " [${elapsedMillis} ms]"
            )
        }
        setLoadCallback(null)
        // A caller-supplied request is reported as the source of the success, with this request
        // used as the fallback.
        callback.onAdLoadSuccess(request ?: this, ad)
    }

    /**
     * Builds a request of the same format and `casId`. `bindRequest` runs first, then the unit id,
     * unit, adapter, bid response, floor and params are carried over, the params under `lock`.
     */
    @Suppress("DEPRECATION")
    fun copyToNativeRequest(): NativeAdRequest {
        val new = MainAdapterRegistry.createRequest(format, casId)
        new.bindRequest(this)
        new.unitId = this.unitId
        new.unit = this.unit
        new.adapter = this.adapter
        new.bidResponse = this.bidResponse
        new.floor = this.floor
        synchronized(lock) {
            new.params = this.params
        }
        return new
    }

    /**
     * Subclasses link the new request to the given request here. `copyToNativeRequest` calls it
     * before copying fields.
     */
    abstract fun bindRequest(request: MediationAdUnitRequest)

    companion object {
        // Catches anything thrown by `startLoad`, so a crash on the posted thread turns into a
        // load failure.
        private fun loadSourceAd(request: AdContentRequest) {
            try {
                request.startLoad(null)
            } catch (t: Throwable) {
                request.onFailure(ContentLoadError("Load source ad failed", t))
            }
        }
    }
}
