package com.velvovik.sdk.screen

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.screen.ScreenAdController
import com.velvovik.internal.services.ActivityTracker
import com.velvovik.internal.services.AppReturnHandler
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.stubs.ConfigServer
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sg.bigo.ads.api.BigoAdSdk

/**
 * The SDK started for one test, as an app would start it: a fresh manager id whose [config] the
 * configuration stand-in serves from a temp folder, and CAS.buildManager on a started Activity.
 * The SDK's static state left by earlier tests is reset first. [events] records what the
 * [callback], [impressions] and [rewards] listeners hear.
 */
class ScreenAdTestSdk(config: String, adTypes: Int = 0) : Closeable {

    /**
     * Each instance gets a new id, so no two tests share a config file name or a manager id.
     */
    val managerId = "screen-${ids.incrementAndGet()}"
    private val folder = Files.createTempDirectory("screen-config").toFile()
    private val server: ConfigServer
    val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity get() = activityController.get()
    val manager: MediationManager
    val events = CopyOnWriteArrayList<String>()
    private var lastDialog: Dialog? = null

    val callback = object : ScreenAdContentCallback() {
        override fun onAdLoaded(ad: AdContentInfo) {
            events += "loaded ${ad.sourceUnitId}"
        }

        override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
            events += "load failed ${error.code}"
        }

        override fun onAdShowed(ad: AdContentInfo) {
            events += "shown"
        }

        override fun onAdFailedToShow(format: AdFormat, error: AdError) {
            events += "show failed ${error.code}"
        }

        override fun onAdClicked(ad: AdContentInfo) {
            events += "clicked"
        }

        override fun onAdDismissed(ad: AdContentInfo) {
            events += "dismissed"
        }
    }

    val impressions = OnAdImpressionListener { events += "impression ${it.sourceName} ${it.sourceUnitId} ${it.revenue}" }

    val rewards = OnRewardEarnedListener { events += "reward" }

    init {
        // This static state lives on between tests in the same JVM; it is reset before building
        // the manager so an earlier ad, pending job or close time cannot affect this test.
        BigoAdSdk.reset()
        ScreenAdController.activeAd = null
        ScreenAdController.pendingJob = null
        ScreenAdController.lastCloseTime.set(0)
        // Each test runs in a new Application: the services bind to it again.
        resetFields(AppServices.activityTracker, ActivityTracker())
        resetFields(AppServices.appReturnHandler, AppReturnHandler())
        // The file and configUrl are in place before buildManager, which reads its configuration
        // through configUrl.
        File(folder, "$managerId.json").writeText(config)
        server = ConfigServer(folder)
        CAS.settings.configUrl = server.url
        manager = CAS.buildManager(activity, managerId, adTypes)
    }

    /** Runs the main looper (and the clock) in small steps until [condition] holds. */
    fun runUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        // The deadline uses the wall clock, because the looper clock moves only when step moves
        // it.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // The events in the message show how far the flow got before the timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; events: $events")
            step()
        }
    }

    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        // Each step moves the looper 20 ms and also sleeps 20 ms, so code that reads the real
        // clock sees the same time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** The ad dialog the Bigo stand-in shows, if a new one is showing. */
    fun newAdDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it !== lastDialog && it.isShowing }

    /** Waits for a new ad dialog, taps its content and presses Close. */
    fun tapAndCloseAd() {
        runUntil { newAdDialog() != null }
        val dialog = newAdDialog()!!
        lastDialog = dialog
        // The stand-in's dialog: a Close button above the ad content.
        val layout = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The content (child 1) is tapped before Close (child 0), so the click is reported before
        // the dismissal.
        layout.getChildAt(1).performClick()
        layout.getChildAt(0).performClick()
    }

    /** Loads an interstitial, shows it, taps and closes it; its events land in [events]. */
    fun showInterstitial() {
        val ad = CASInterstitial(activity, managerId)
        ad.contentCallback = callback
        ad.onImpressionListener = impressions
        ad.load()
        // Any first event ends the wait, so a failed load is not waited out until the timeout;
        // show still runs.
        runUntil { events.isNotEmpty() }
        ad.show(activity)
        tapAndCloseAd()
        runUntil { "dismissed" in events }
    }

    /** Loads a rewarded ad, shows it with [rewards], taps and closes it. */
    fun showRewarded() {
        val ad = CASRewarded(activity, managerId)
        ad.contentCallback = callback
        ad.onImpressionListener = impressions
        ad.load()
        runUntil { events.isNotEmpty() }
        ad.show(activity, rewards)
        tapAndCloseAd()
        runUntil { "dismissed" in events }
    }

    /** Loads an app-open ad, shows it, taps and closes it. */
    fun showAppOpen() {
        val ad = CASAppOpen(activity, managerId)
        ad.contentCallback = callback
        ad.onImpressionListener = impressions
        ad.load(null)
        runUntil { events.isNotEmpty() }
        ad.show(activity)
        tapAndCloseAd()
        runUntil { "dismissed" in events }
    }

    /** Sends the app to the background and brings it back to the foreground. */
    fun leaveAndReturn() {
        activityController.pause().stop()
        // The pause lets background handling run before the app returns.
        runFor(100)
        activityController.restart().start().resume()
    }

    override fun close() {
        // The Activity, server and temp folder are all released, so the next test starts without
        // them.
        activityController.pause().stop().destroy()
        server.close()
        folder.deleteRecursively()
    }

    companion object {
        private val ids = AtomicInteger()

        /**
         * A configuration of Bigo units, each given as (format, unit id, CPM floor), with the Bigo
         * app id and the remote [params].
         */
        fun bigoConfig(vararg units: Triple<AdFormat, String, Double>, params: String = "{}"): String =
            networkConfig("Bigo", 19, *units, params = params)

        /** The same for the units of the network [net] with the id [netId]. */
        fun networkConfig(net: String, netId: Int, vararg units: Triple<AdFormat, String, Double>, params: String = "{}"): String {
            // The floor is left out of the unit entry; it appears only in the cpm table.
            val list = units.joinToString(",\n") { (format, id, _) ->
                """{"net": "$net", "id": $netId, "label": "$id", "settings": "{\"${format.field}_id\": \"$id\"}"}"""
            }
            // One row for each format value from 0 to INLINE_BANNER, with one column per unit: the
            // unit's floor in its own format's row and 0 elsewhere. For example, BANNER units at
            // 2.0 and 1.0 give [2.0, 1.0] in the BANNER row and [0, 0] in every other row.
            val cpm = (0..AdFormat.INLINE_BANNER.value).joinToString(", ", "[", "]") { value ->
                units.joinToString(", ", "[", "]") { (format, _, floor) -> if (format.value == value) "$floor" else "0" }
            }
            return """{"units": [$list], "cpm": $cpm, "adapters": [{"id": $netId, "appid": "test-app"}], "params": $params}"""
        }

        // Copies every field of a new instance into the shared one.
        private fun resetFields(target: Any, fresh: Any) {
            // Only fields the class declares itself are copied; inherited fields keep their
            // values.
            for (field in target.javaClass.declaredFields) {
                field.isAccessible = true
                field.set(target, field.get(fresh))
            }
        }
    }
}
