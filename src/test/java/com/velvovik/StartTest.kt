/*
 * Starts the SDK under Robolectric against a local configuration server and checks the first
 * interstitial load result. startAndLoad points the settings at the server, builds the manager for
 * an activity, hooks the manager's load event, then idles the main looper until a result arrives.
 * A test first writes any configuration file it needs and afterwards inspects the registered main
 * adapter.
 */
package com.velvovik

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.velvovik.stubs.ConfigServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** Starts the SDK for [managerId] with interstitial enabled and returns the first load result. */
    private fun startAndLoad(managerId: String): String {
        // A list that may be appended while it is read; only its first entry is returned, so any
        // later results are ignored.
        val results = CopyOnWriteArrayList<String>()
        ConfigServer(folder.root).use { server ->
            CAS.settings.configUrl = server.url
            val manager = CAS.buildManager(Robolectric.buildActivity(Activity::class.java).setup().get(), managerId, AdType.Interstitial.toFlag())
            assertSame(manager, CAS.manager)
            // The cast lets the test's listener be added to the manager's load event as a
            // CASEvent.
            @Suppress("UNCHECKED_CAST")
            (manager.getOnAdLoadEvent() as CASEvent<AdLoadCallback>).add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    results.add("$type loaded")
                }

                override fun onAdFailedToLoad(type: AdType, error: String?) {
                    results.add("$type failed: $error")
                }
            })
            // Up to 300 rounds of idling the main looper, with 20 ms sleeps, which is about 6
            // seconds before giving up; work posted to the main looper runs only when it is idled
            // here.
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                if (results.isNotEmpty()) return results[0]
                Thread.sleep(20)
            }
        }
        // Reached only after the server has been closed, when no result arrived in time.
        throw AssertionError("No load result")
    }

    @Test
    fun startLoadsTheConfigurationIntoUnitsAndControllers() {
        // Written before start so that manager id "start" finds it; both units share net and id
        // and carry no settings.
        File(folder.root, "start.json").writeText(
            """{"units": [{"net": "TestNet", "id": 42, "label": "Unit A"}, {"net": "TestNet", "id": 42, "label": "Unit B"}],
               "cpm": [null, [2.5, 1.0]], "weights": [null, [1, 1]]}"""
        )
        // The units reach the test network through the waterfall, which reports their settings' error.
        assertEquals("Interstitial failed: TestNet: Required Interstitial Unit Id not set for key 'id'", startAndLoad("start"))
        val main = MainAdapterRegistry.findAdapter("start")!!
        assertTrue(main.isInitialized())
        assertEquals(listOf("Unit A", "Unit B"), main.initServices.config.units.map { it.label })
        // The manager was built with the interstitial format only, so its controller exists and
        // the banner's does not.
        assertNotNull(main.controllers[AdFormat.INTERSTITIAL.value])
        assertNull(main.controllers[AdFormat.BANNER.value])
    }

    @Test
    fun startFailsForAnEmptyOrUnknownManagerId() {
        // An empty id fails with some message, so only the prefix is checked; an id with no
        // configuration file gets the server's 404.
        assertTrue(startAndLoad("").startsWith("Interstitial failed: "))
        assertEquals("Interstitial failed: Configuration of 'unknown' not found: HTTP 404", startAndLoad("unknown"))
    }
}
