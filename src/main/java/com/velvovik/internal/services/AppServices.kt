package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.consent.ConsentFlowController
import com.velvovik.internal.consent.IabConsentReader
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.threads.NamedThread
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdFactory
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * The SDK's shared services. [initialize] binds them to the application once; until then the
 * context-based parts report nothing (no activity, no application, offline checks pass).
 */
internal object AppServices : DebugUnit {

    override fun getLogTag(): String = "Service"

    /**
     * Network calls run on NamedThreads, so an error escaping a response callback is logged and
     * does not crash the app.
     */
    @JvmField
    val client: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher(ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue()) {
            // With no core threads and a SynchronousQueue, each call gets a thread at once. Idle
            // threads end after 60 seconds.
            NamedThread(it, "CAS.Http", null)
        }))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The same object is also exposed as contextService.
     */
    @JvmField
    val activityTracker = ActivityTracker()

    @JvmField
    val contextService: ContextService = activityTracker

    @JvmField
    val connectivity = Connectivity()

    /**
     * Null until initialize runs.
     */
    @JvmField
    var screenLock: ScreenLock? = null

    @JvmField
    val appReturnHandler = AppReturnHandler()

    /** IAB consent values written by any CMP into the default shared preferences. */
    @JvmField
    val consent = IabConsentReader()

    @JvmField
    val consentInfo = ConsentInfo()

    @JvmField
    val privacy: MediationUserPrivacy = consentInfo

    @JvmField
    val consentFlowController = ConsentFlowController()

    @JvmField
    val deviceInfo = DeviceInfo()

    @JvmField
    val targeting: MediationTargeting = deviceInfo

    @JvmField
    val geoInfo = GeoInfo()

    /** A random id of this installation, for requests with no other user id. */
    @JvmField
    var anonymousId: String? = null

    /**
     * Locale.US keeps the dot separator. 2 formats as "2.0", 1.5 as "1.5", and 0.12345 as "0.123".
     */
    @JvmField
    val priceFormat = DecimalFormat("0.0##", DecimalFormatSymbols(Locale.US))

    /** Lifetime revenue in millionths of a dollar. */
    @Volatile
    @JvmField
    var totalRevenue = 0L

    /** Impressions in this session. */
    @Volatile
    @JvmField
    var impressionIndex = 0

    @JvmField
    val revenueTracker = RevenueTracker()

    @JvmField
    val adPool = AdPool()

    /** Bit 1: a consent flow with a UI context is shown at once, not handed to ShowFlowTask. */
    @Volatile
    @JvmField
    var flags = 0

    /** Test ads and consent test mode. */
    @Volatile
    @JvmField
    var testMode = false

    /** Developer logs: impressions, networks, migrations and adapters in detail. */
    val verboseLogs: Boolean
        get() = MediationAdFactory.isDevLogsEnabled()

    /** The app declares a singleTask activity, which a launcher restart may bring back. */
    @Volatile
    private var singleTaskApp = false

    /** The initialization held back until the consent flow completes; null when none waits. */
    @Volatile
    @JvmField
    var pendingInit: Runnable? = null

    /**
     * Binds the services to the application of [context], once: activity tracking, connectivity,
     * screen lock, device facts, IAB consent values and the stored statistics. An Activity given
     * here becomes the current one.
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Falls back to the context itself when it is an Application with no applicationContext.
        val app = context.applicationContext as? Application ?: context as? Application
        // Done before the once-check, so a later call with an Activity still updates the current
        // activity.
        if (context is Activity) activityTracker.attachActivity(context)
        // Returns when no Application is found or the services are already bound.
        if (app == null || activityTracker.application != null) return
        // Must come first: sharedPreferences() and isInitialized() depend on the tracker holding
        // the application.
        activityTracker.register(app)
        connectivity.register(app)
        screenLock = ScreenLock(app)
        deviceInfo.read(app)
        geoInfo.read(app)

        val prefs = sharedPreferences()
        // The id is created once and stored, so it stays the same across app starts.
        anonymousId = prefs.getString(KEY_ANONYMOUS_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_ANONYMOUS_ID, it).apply()
        }
        consentInfo.read(prefs)
        revenueTracker.read(prefs)
        // Any failure reading the package info counts as no singleTask activity.
        singleTaskApp = try {
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
                .activities?.any { it.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK } == true
        } catch (e: Exception) {
            false
        }

        val iabPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The listener is registered before the replay, so a value written in between is not
        // missed. The replay reads values already stored before start.
        iabPrefs.registerOnSharedPreferenceChangeListener(consent)
        for (key in iabPrefs.all.keys) {
            consent.onSharedPreferenceChanged(iabPrefs, key)
        }
    }

    /**
     * True once initialize has registered an application.
     */
    fun isInitialized(): Boolean = activityTracker.application != null

    /**
     * Also false while an initialization waits for the consent flow.
     */
    fun isServicesReady(): Boolean = isInitialized() && pendingInit == null

    fun sharedPreferences(): SharedPreferences {
        // Throws before initialize; callers check isInitialized() first.
        val app = activityTracker.application ?: throw IllegalStateException("Services are not initialized")
        return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun logThreadError(name: String, e: Throwable) {
        Log.println(Log.ERROR, "CAS.AI", "${getLogTag()}: Uncaught error in thread $name" + ExceptionFormatter.format(e, StringBuilder(": ")))
    }

    /**
     * Holds the task while the app is in the background; it runs again when an activity starts.
     */
    fun isPostponed(task: Runnable): Boolean = activityTracker.postpone(task)

    fun waitForActivity(task: Runnable): Boolean = activityTracker.waitForActivity(task)

    /**
     * Milliseconds until screen ads may show again: shows are blocked for a while after any close.
     */
    fun getAdDelay(): Int {
        val left = appReturnHandler.showBlockedUntil - System.currentTimeMillis()
        // Never negative: 0 once the block has passed.
        return if (left > 0L) left.toInt() else 0
    }

    /**
     * The delay of a loaded callback; the block after a screen ad close holds every format.
     */
    fun loadDelay(): Int = getAdDelay()

    fun isTestMode(): Boolean = testMode

    fun isDemoMode(): Boolean = testMode

    fun isTestingForced(): Boolean = testMode

    fun isDebugBuild(): Boolean {
        val app = activityTracker.application ?: return false
        // False before initialize, when no application is known.
        return app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun isDebugAllowed(): Boolean = testMode || isDebugBuild()

    fun isVerboseLogging(): Boolean = verboseLogs

    fun isImpressionLogEnabled(): Boolean = verboseLogs

    fun isNetworkDebug(): Boolean = verboseLogs

    fun isMigrationAllowed(): Boolean = verboseLogs

    fun isSingleTaskEnabled(): Boolean = singleTaskApp

    /**
     * A request without units may still run when Last Page Ad content is set, which fills it.
     */
    fun allowEmptyRequest(): Boolean = MainAdapterRegistry.lastPageAdContent != null

    private const val PREFS_NAME = "com.velvovik.sdk.services"
    private const val KEY_ANONYMOUS_ID = "anonymous_id"
}
