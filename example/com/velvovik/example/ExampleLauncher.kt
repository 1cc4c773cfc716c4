package com.velvovik.example

import android.content.Intent
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.velvovik.stubs.ConfigServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric: serves example/config through the configuration
 * stand-in, starts ExampleActivity and prints the SDK's log for a few seconds.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ConfigServer(File("example/config")).use { server ->
            CAS.settings.configUrl = server.url
            val managerId = System.getProperty("example.managerId", "demo")
            val intent = Intent().putExtra(ExampleActivity.EXTRA_MANAGER_ID, managerId)
            Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            val end = System.currentTimeMillis() + 6000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
    }
}
