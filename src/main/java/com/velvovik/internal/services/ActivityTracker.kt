package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.screen.ScreenAdLifecycle
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps the application and the current Activity (weakly) and knows whether the app is in the
 * foreground, that is whether any of its activities is started.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks, ContextService {

    /**
     * Written under the object lock in register and read without it, so it is volatile.
     */
    @Volatile
    private var app: Application? = null

    @Volatile
    private var current: WeakReference<Activity>? = null

    /**
     * Guarded by synchronized(started). The weak keys drop an activity that is collected without
     * ever being reported stopped.
     */
    private val started: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    /** Set once the app went to the background, and cleared when it returns. */
    private var inBackground = false

    /** The app came back to the foreground and the next resumed activity is told about it. */
    private var returned = false

    private val postponed = ArrayList<Runnable>()

    private val activityWaiters = ArrayList<Runnable>()

    val isForeground: Boolean
        get() = synchronized(started) { started.isNotEmpty() }

    fun register(application: Application) {
        synchronized(this) {
            // Only the first application is kept, so the callbacks are registered once.
            if (app != null) return
            app = application
        }
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun getApplication(): Application? = app

    override fun getActivityOrNull(): Activity? = current?.get()

    fun setCurrentActivity(activity: Activity) {
        // The same activity keeps its existing reference.
        if (current?.get() !== activity) current = WeakReference(activity)
    }

    /**
     * An activity given before the callbacks were registered counts as started, so an SDK started
     * from a running Activity does not hold its work back.
     */
    fun attachActivity(activity: Activity) {
        setCurrentActivity(activity)
        if (!activity.isFinishing) synchronized(started) { started.add(activity) }
    }

    /**
     * While the app is in the background the task is kept and posted again when an activity
     * starts; returns true when it was kept.
     */
    fun postpone(task: Runnable): Boolean {
        // Before register, or while the app is in the foreground, the caller runs the task itself.
        // The same task is kept only once.
        if (app == null || isForeground) return false
        synchronized(postponed) {
            if (!postponed.contains(task)) postponed.add(task)
        }
        return true
    }

    /**
     * Runs the task when an activity is resumed; false when no activity can ever be reported
     * because the callbacks are not registered.
     */
    fun waitForActivity(task: Runnable): Boolean {
        if (app == null) return false
        // Runs at once only when an activity is current and started; otherwise it waits for the
        // next onActivityResumed.
        if (getActivityOrNull() != null && isForeground) {
            CASHandler.main(task)
            return true
        }
        synchronized(activityWaiters) { activityWaiters.add(task) }
        return true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Only the change from no started activity to one flushes the postponed tasks. An activity
        // already added by attachActivity is not counted again.
        val first = synchronized(started) { started.add(activity) && started.size == 1 }
        if (!first) return
        // inBackground is set only by onActivityStopped, so the first start of the app is not a
        // return.
        if (inBackground) {
            inBackground = false
            returned = true
        }
        val tasks = synchronized(postponed) {
            // The tasks are copied and cleared under the lock and posted outside it.
            postponed.toList().also { postponed.clear() }
        }
        for (task in tasks) CASHandler.post(task)
    }

    override fun onActivityResumed(activity: Activity) {
        setCurrentActivity(activity)
        val waiters = synchronized(activityWaiters) {
            activityWaiters.toList().also { activityWaiters.clear() }
        }
        for (task in waiters) CASHandler.main(task)

        // A failure here is logged, so the consent flow and the return handling below still run.
        try {
            ScreenAdLifecycle.onActivityChanged(activity)
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "Service: Activity changed" + ExceptionFormatter.format(e, StringBuilder(": ")))
        }
        AppServices.consentFlowController.platform?.onActivityResumed(activity)

        if (returned) {
            // Cleared before the handler runs, so one return shows at most one ad.
            returned = false
            AppServices.appReturnHandler.onAppReturned(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        val last = synchronized(started) { started.remove(activity) && started.isEmpty() }
        // A configuration change restarts the activity at once, so it does not count as leaving.
        if (last && !activity.isChangingConfigurations) inBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Only the current activity is forgotten; other destroyed activities leave it alone.
        if (current?.get() === activity) current = null
    }
}
