package com.velvovik.example

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.MobileAds
import com.unity3d.mediation.LevelPlay
import com.velvovik.adapters.ironsource.core.RewardedAdWrapper
import com.velvovik.stubs.ConfigServer
import com.velvovik.stubs.BidServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.BigoAdSdk

/**
 * Runs the example app under Robolectric: serves example/config through the configuration
 * stand-in, starts ExampleActivity and prints the SDK's log. It plays the user: taps and closes
 * each ad the Bigo stand-in shows, then sends the app to the background and back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    /**
     * Remembers the dialog already handled, so the same ad is never tapped twice.
     */
    private var lastDialog: Dialog? = null

    // The exchange's rewarded unit bids here, above the Bigo rewarded unit's floor.
    private val bidServer = BidServer().apply { price = 10.0 }

    /**
     * Runs after each test, so the bid server's port is released even when the run fails.
     */
    @After
    fun stopBidServer() = bidServer.close()

    /** A copy of [folder] whose configurations name [bidServer] as the exchange's endpoint. */
    private fun withBidServer(folder: File): File {
        val copy = Files.createTempDirectory("example-config").toFile()
        // The folder must exist, or listFiles returns null and this throws. Only the copies get
        // the bid server's address in place of BID_SERVER_URL.
        folder.listFiles()!!.forEach { File(copy, it.name).writeText(it.readText().replace("BID_SERVER_URL", bidServer.url)) }
        return copy
    }

    @Test
    fun run() {
        // The SDK's log goes to standard output.
        ShadowLog.stream = System.out
        ConfigServer(withBidServer(File("example/config"))).use { server ->
            CAS.settings.configUrl = server.url
            // The system property selects the host setup below; "demo" needs none.
            val managerId = System.getProperty("example.managerId", "demo")
            when (managerId) {
                "google" -> setGoogleMediationGroups()
                // LevelPlay's unit of the Core interstitial lists this SDK as its custom network, floor 1.0.
                "levelplay" -> LevelPlay.setCustomNetwork("levelplay-inter", RewardedAdWrapper::class.java.name, "1.0")
                // Its Core AppLovin units load through MAX, whose ad units list the bridge.
                "max" -> MaxHostExample.listBridge()
            }
            val intent = Intent().putExtra(ExampleActivity.EXTRA_MANAGER_ID, managerId)
            // The first Bigo load has no fill: the waterfall goes on to its next unit.
            BigoAdSdk.failNextLoad(AdError(AdError.ERROR_CODE_NO_FILL, "No fill"))
            // setup() runs create, start and resume, so the interstitial starts loading here.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            // Interstitial, rewarded and app open ads.
            tapAndCloseNextAd()
            // Robolectric leaves the app's window hidden; shown now (after the no-fill above), the
            // banner loads and refreshes while visible.
            ReflectionHelpers.callInstanceMethod<Any>(
                activity.get().window.decorView.parent, "handleAppVisibility",
                ReflectionHelpers.ClassParameter(Boolean::class.javaPrimitiveType, true)
            )
            // The rewarded and app open ads follow.
            repeat(2) { tapAndCloseNextAd() }
            if (managerId == "max") MaxHostExample.loadBanner(activity.get())
            // Screen ads stay blocked for 10 seconds after a close.
            runFor(11_000)
            println("User: taps the banner")
            // A bridge's banner (Google's AdView) holds the view of the network that served it.
            var bannerAd = activity.get().banner.getChildAt(0)
            // Walks down first children until it reaches a view with a click listener, a non-group
            // view or an empty group.
            while (bannerAd is ViewGroup && !bannerAd.hasOnClickListeners() && bannerAd.childCount > 0)
                bannerAd = bannerAd.getChildAt(0)
            bannerAd?.performClick()
            println("User: taps the native ad")
            activity.get().nativeView.callToActionView?.performClick()
            println("User: leaves the app and returns")
            // Going to the background and back lets the app-return ad show, and the next call taps
            // it.
            activity.pause().stop()
            runFor(500)
            activity.restart().start().resume()
            tapAndCloseNextAd()
            // Leaves time for the close callbacks to run.
            runFor(1000)
        }
    }

    /**
     * Google's mediation, the host's part: each unit of example/config/google.json lists CASBridge
     * (floor label 1.0), which runs this SDK's Bigo waterfall; Google's own ad follows it.
     */
    private fun setGoogleMediationGroups() {
        for (unit in listOf("google-banner", "google-inter", "google-reward", "google-appopen", "google-native")) {
            val parameters = Bundle().apply { putString("label", "1.0") }
            MobileAds.setMediationGroup(unit, "com.velvovik.adapters.google.core.CASBridge", parameters, true)
        }
    }

    private fun tapAndCloseNextAd() {
        // Waits at most 30 seconds of real time, with the looper advancing 50 ms per pass.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            val dialog = ShadowDialog.getLatestDialog()
            // A dialog that has already closed or was already handled is skipped.
            if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
                lastDialog = dialog
                // The stand-in's ad dialog: a Close button above the ad content.
                val layout = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                println("User: taps the ad, then Close")
                // Child 1 is the ad content, tapped before child 0, the Close button.
                layout.getChildAt(1).performClick()
                layout.getChildAt(0).performClick()
                runFor(500)
                return
            }
            runFor(50)
        }
        println("User: no ad was shown")
    }

    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock and real time in equal 50 ms steps, so posted tasks
            // run and other threads get time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
