/*
 * Drives the initialization of one mediation adapter and reports the outcome to queued
 * MediationInitAdCallback listeners. The adapter is held only through a weak reference set by
 * setAdapter, and initWithCasId decides whether a caller must start the task or only wait for it.
 * initialize prepares settings and checks for verify errors, then calls initAdapter on the UI
 * thread or the current one, as the in_ui_init parameter selects. initAdapter calls initAds and
 * reposts itself while the state stays at 10. onSuccess and onFailure set initState and error, and
 * they empty the callback list. Some failure codes schedule a restore that clears the stored error
 * later.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.AdapterHolder
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.MediationAdapterTask
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import com.velvovik.sdk.AdSourceId

internal class MediationInitRequest : MediationAdapterTask(),
    MediationMutableInitAdRequest, Iterable<MediationParameters> {

    /**
     * Weak, so this request never keeps the adapter alive; once it is collected, every entry point
     * below fails or returns early.
     */
    private val adapterHolder = AdapterHolder<MediationAdapterBase>(null)

    /**
     * Created lazily on the first queued callback and set back to null before each notification
     * round, so each listener hears at most one outcome.
     */
    private var initCallbacks: ArrayList<MediationInitAdCallback>? = null

    val adapter: MediationAdapterBase?
        get() = adapterHolder.reference?.get()

    override fun getAppID(): String? = appId

    override fun getConfigurations(): Iterable<MediationParameters> = this

    /**
     * Both the debug permission and verbose logging must be on.
     */
    override fun isDebugLogsEnabled(): Boolean = AppServices.isDebugAllowed() && AppServices.verboseLogs

    /**
     * A null return tells the caller to stop; the code 10 failure has already been reported
     * through onFailure.
     */
    override fun requireAppID(): String? {
        val appId = appId

        if (appId.isEmpty()) {
            onFailure(
                AdError(
                    10,
                    "App ID not configured"
                )
            )
            return null
        }
        return appId
    }

    override fun setAppID(value: String) {
        this.appId = value
    }

    override fun iterator(): Iterator<MediationParameters> {
        // The config comes from the main adapter registered for casId. The format is the unit's
        // source id when a unit exists, else sourceId.
        val config = MainAdapterRegistry.findAdapter(casId)
            ?.initServices
            ?.config
        val format = unit?.source?.id ?: sourceId

        return FormatUnitIterator(config, format)
    }

    /**
     * The format becomes sourceId, which drives the in_ui_init and after_init_ms defaults and the
     * iterator's fallback format.
     */
    fun setAdapter(format: Int, adapter: MediationAdapterBase) {
        adapterHolder.reference = WeakReference(adapter)
        sourceId = format
    }

    /**
     * Returns this only when the caller should run the task now. A null return means the callback
     * has already been answered or queued behind a run in progress.
     */
    fun initWithCasId(
        casId: String,
        callback: MediationInitAdCallback?
    ): MediationInitRequest? {
        val adapter = adapter
            ?: run {
                callback?.onInitAdFailure(
                    AdError(
                        0,
                        "Weak adapter lost"
                    )
                )
                return null
            }

        if (adapter.isInitialized()) {
            callback?.onInitAdSuccess()
            return null
        }
        error?.let {
            callback?.onInitAdFailure(it)
            return null
        }

        // The callback is queued before the in-progress check, so a second caller during a running
        // init is still notified when it ends.
        callback?.let {
            initCallbacks = initCallbacks ?: arrayListOf()
            initCallbacks?.add(it)
        }
        // 10: initialization is already in work
        if (initState == 10) return null
        // casId is stored only on the path that starts a run; initialize uses it to find the main
        // adapter.
        this.casId = casId
        return this
    }

    override fun initialize() {
        if (adapter == null) {
            val error = AdError(
                0,
                "Adapter instance is lost"
            )
            initCallbacks?.let {
                initCallbacks = null
                it.forEach { callback -> callback.onInitAdFailure(error) }
            }
        }
        val adapter = adapter ?: return
        initState = 10
        error = null
        // Adapters other than the main one take their app id from the config of the main adapter
        // registered for casId.
        if (adapter !is MainAdAdapter) {
            val mainAdapter = MainAdapterRegistry.findAdapter(casId)
            initAppId(mainAdapter?.initServices?.config, null)
        }
        if (adapter is MediationAdapter) {
            for (config in this) {
                try {
                    // The first config that is iterated becomes the unit, so later iterator calls
                    // use its source id as the format.
                    if (unit == null) unit = config as MediationUnitInfo
                    adapter.prepareSettings(config as MediationInfo)
                } catch (e: Throwable) {
                    // A failure in one config is logged and skipped; the remaining configs are
                    // still prepared.
                    val cause = ExceptionFormatter.format(e, StringBuilder(": "))
                    Log.println(Log.WARN, "CAS.AI", adapter.getLogTag() + ": Prepare settings failed" + cause)
                }
            }
            var verifyError = try {
                adapter.getVerifyError()
            } catch (e: Throwable) {
                e.toString()
            }

            if (!verifyError.isNullOrEmpty()) {
                onFailure(AdError(10, verifyError))
                return
            }
        }
        // On the main thread with UI init, the adapter starts at once, and without it the start is
        // posted. Off the main thread, UI init hands the start to the main thread, and otherwise
        // it runs in place.
        if (CASHandler.isMainThread()) {
            if (getInUiInit()) {
                initAdapter()
            } else {
                CASHandler.post(createInitRunnable())
            }
        } else {
            if (getInUiInit()) {
                CASHandler.main(createInitRunnable())
            } else {
                initAdapter()
            }
        }
    }

    // Some sources are initialized on the UI thread by default.
    private fun getInUiInit(): Boolean {
        // For example, a Unity Ads source without the parameter gets default 1 and initializes on
        // the UI thread, while "in_ui_init" set to 0 overrides that.
        val uiByDefault = sourceId == AdSourceId.UNITY_ADS
                || sourceId == AdSourceId.INMOBI
                || sourceId == AdSourceId.YANGO_ADS

        // Only the value 1 selects UI init; any other value means false.
        return getIntParameter("in_ui_init", if (uiByDefault) 1 else 0) == 1
    }

    private fun createInitRunnable(): Runnable {
        return Runnable {
            initAdapter()
        }
    }

    private fun initAdapter() {
        if (adapter == null) {
            val error = AdError(
                0,
                "Adapter instance is lost"
            )
            initCallbacks?.let {
                initCallbacks = null
                it.forEach { callback -> callback.onInitAdFailure(error) }
            }
        }
        val adapter = adapter ?: return
        initState = 10
        timestamp = System.currentTimeMillis()

        if (CAS.settings.debugMode) {
            val scope = (if (CASHandler.isMainThread()) "UI" else "BG")
            Log.println(
                Log.DEBUG, "CAS.AI",
                "${getLogTag()}: Begin [${adapter.getAdapterVersion()}; $scope; $appId]"
            )
        }

        try {
            adapter.initAds(this)
            // Returning here ends the run when a callback already moved the state away from 10, or
            // when the adapter is the main one or its unit label starts with "Core".
            if (initState != 10
                || adapter is MainAdAdapter
                || getUnitLabel().startsWith("Core")
            ) {
                return
            }

            // Initialization still in work: run this task again after the delay.
            cancelJob()
            CASHandler.post(5000, this@MediationInitRequest)
        } catch (e: ActivityNotFoundException) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", getLogTag() + ": Delayed to wait Activity")
            }
            // scheduleInit repeats the thread choice of initialize. When waitForActivity returns
            // false, the retry is posted after 1000 ms instead.
            val runnable = Runnable { scheduleInit() }
            if (!AppServices.waitForActivity(runnable)) {
                CASHandler.post(1000, runnable)
            }
        } catch (e: Throwable) {
            onFailure(
                if (e is NoClassDefFoundError
                    || e is ClassNotFoundException
                ) {
                    AdError(10, "SDK Not Found")
                } else {
                    ContentLoadError("Initialize exception", e)
                }
            )
        }
    }

    override fun onSuccess() {
        val adapter = adapter ?: return
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Successes [${elapsedMillis} ms]")
        }
        // Stops the pending 5000 ms rerun that initAdapter posted.
        cancelJob()
        initState = 2
        error = null
        // A success signal counts only if the adapter agrees it is initialized; otherwise it turns
        // into a NOT_INITIALIZED failure.
        if (!adapter.isInitialized()) {
            onFailure(AdError.NOT_INITIALIZED)
            return
        }

        initCallbacks?.let { callbacks ->
            initCallbacks = null
            // The delay defaults to 500 ms when the source id is 5 and to 0 otherwise; it can be
            // overridden by the "after_init_ms" parameter.
            val delay = this.getIntParameter("after_init_ms", if (sourceId == AdSourceId.APPLOVIN) 500 else 0)
            if (delay > 0) {
                CASHandler.post(delay) {
                    notifyInitSuccess(callbacks)
                }
                // The return keeps the listeners from being notified twice, once now and once
                // after the delay.
                return
            }
            notifyInitSuccess(callbacks)
        }
    }

    private fun notifyInitSuccess(callbacks: ArrayList<MediationInitAdCallback>) {
        callbacks.forEach { callback -> callback.onInitAdSuccess() }
    }

    override fun onFailure(error: AdError) {
        // The base class hears the failure even when the adapter is lost and the rest is skipped.
        super.onFailure(error)
        val adapter = adapter ?: return
        initState = 1
        this.error = error
        initCallbacks?.let { callbacks ->
            initCallbacks = null
            callbacks.forEach { callback -> callback.onInitAdFailure(error) }
        }
        // Code 0 clears the error after 60000 ms and code 9 after 10000 ms. Code 8 notifies a
        // MediationAdapter of the timeout. Any other code keeps the error, so initWithCasId
        // answers later callers with it.
        when (error.code) {
            0 -> {
                restoreAfterDelay(60000)
            }

            8 -> {
                if (adapter is MediationAdapter) {
                    try {
                        adapter.onInitializeTimeout()
                    } catch (e: Throwable) {
                        val cause = ExceptionFormatter.format(e, StringBuilder(": "))
                        Log.println(Log.ERROR, "CAS.AI", getLogTag() + ": Timeout error" + cause)
                    }
                }
            }

            9 -> {
                restoreAfterDelay(10000)
            }
        }
    }

    private fun restoreAfterDelay(delay: Int) {
        CASHandler.post(delay) {
            restoreInitialization()
        }
    }

    /**
     * Does nothing once the adapter has been collected.
     */
    override fun migrate(format: Int) {
        adapter?.migrateToMediation(format)
    }

    companion object {

        private fun MediationInitRequest.scheduleInit() {
            if (CASHandler.isMainThread()) {
                if (getInUiInit()) {
                    initAdapter()
                } else {
                    CASHandler.post(createInitRunnable())
                }
            } else {
                if (getInUiInit()) {
                    CASHandler.main(createInitRunnable())
                } else {
                    initAdapter()
                }
            }
        }

        private fun MediationInitRequest.restoreInitialization() {
            // A restore runs only while an error is stored. It resets the state to 1 so that the
            // next initWithCasId call starts the task again, and only a MainAdAdapter is
            // re-initialized at once.
            if (error != null) {
                error = null
                initState = 1
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", getLogTag() + ": Initialization Restored")
                }
                if (adapter is MainAdAdapter) {
                    initAdapter()
                }
            }
        }
    }
}
