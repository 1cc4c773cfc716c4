/*
 * Tests how a failed network or main-adapter initialization clears its error after a delay and
 * starts again. The worker property captures, once, the Looper of the thread behind CASHandler.
 * advance and waitFor run that looper's queued tasks under Robolectric's clock, so the SDK's
 * delays pass only when the test advances them. Each test first waits for the failure, then moves
 * the clock to one millisecond short of the delay, then across it.
 */
package com.velvovik.internal.content

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.velvovik.adapters.testnet.TestNetAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.base.CASHandler
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediationInitRequestTest {

    /**
     * Posts a task to CASHandler and blocks on the latch until that task has recorded the looper
     * of the thread it ran on.
     */
    private val worker: Looper by lazy {
        var looper: Looper? = null
        val latch = CountDownLatch(1)
        CASHandler.post { looper = Looper.myLooper(); latch.countDown() }
        latch.await()
        looper!!
    }

    private fun advance(millis: Long) = shadowOf(worker).idleFor(Duration.ofMillis(millis))

    private fun waitFor(condition: () -> Boolean) {
        // At most 200 rounds with a 20 ms pause each; on timeout it returns silently and the
        // following assertion fails instead.
        repeat(200) {
            shadowOf(worker).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun failedNetworkInitIsRestoredAfterTheDelayOfItsCode() {
        val adapter = TestNetAdapter()
        val init = adapter.config
        init.setAdapter(42, adapter)

        adapter.failCode = 9
        init.initWithCasId("retry", null)!!.initialize()
        waitFor { init.error != null }
        assertEquals(9, init.error?.code)
        // Error code 9 clears after 10 000 ms: at 9 999 the error is still there, and one more
        // millisecond removes it.
        advance(9_999)
        assertNotNull(init.error)
        advance(1)
        assertNull(init.error)
        // Only a main adapter initializes again at once; this one waits for its next request.
        assertEquals(1, adapter.initCalls)

        // With failCode 0 an error is still recorded, and its delay is 60 000 ms; the second
        // initialize call brings initCalls to 2.
        adapter.failCode = 0
        init.initWithCasId("retry", null)!!.initialize()
        waitFor { init.error != null }
        advance(59_999)
        assertNotNull(init.error)
        advance(1)
        assertNull(init.error)
        assertEquals(2, adapter.initCalls)
    }

    @Test
    fun mainAdapterLoadsItsConfigurationAgainAfterAFailure() {
        val requests = AtomicInteger()
        // Port 0 takes a free port on the loopback address; the handler counts the requests it
        // serves.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/config") { exchange ->
            // The first request fails with a server error, the next gets an empty configuration.
            val body = if (requests.incrementAndGet() == 1) ByteArray(0) else "{}".toByteArray()
            // A length of -1 sends the 500 response with no body.
            exchange.sendResponseHeaders(if (body.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            CAS.settings.configUrl = "http://localhost:${server.address.port}/config"
            val adapter = MainAdapterRegistry.getOrCreateAdapter("retry-main")
            adapter.config.initWithCasId("retry-main", null)!!.initialize()
            waitFor { adapter.config.error != null }
            // The failed configuration load is recorded with code 0, and the next request waits 60
            // 000 ms: one millisecond early, no second request has been sent.
            assertEquals(0, adapter.config.error?.code)
            advance(59_999)
            assertEquals(1, requests.get())

            advance(1)
            waitFor { adapter.isInitialized() }
            assertEquals(2, requests.get())
            assertTrue(adapter.isInitialized())
            assertFalse(adapter.config.error != null)
        } finally {
            server.stop(0)
        }
    }
}
