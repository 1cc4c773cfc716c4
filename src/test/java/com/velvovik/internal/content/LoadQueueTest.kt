/*
 * Checks that LoadQueue starts one loader at a time in the order enqueued, ignores a loader that
 * is already queued, and starts the next only after onRequestCompleted reports the current
 * request. The inner Adapter records the unit id of each load that starts, and awaitStarted
 * compares that record with the expected order.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class LoadQueueTest {

    /**
     * Synchronized because a load may start on a thread other than the test's, and the test polls
     * and copies the list.
     */
    private val started = Collections.synchronizedList(ArrayList<String>())

    private inner class Adapter : MediationAdapterBase() {
        init {
            config.setAdapter(99, this)
        }

        override fun isInitialized() = true

        override fun initAds(request: MediationMutableInitAdRequest) {}

        override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
            started.add(request.unitId)
            // Only records that the load started; the test itself marks each request done with
            // onRequestCompleted.
            return null
        }
    }

    private class Loader(request: NativeAdRequest) : BaseAdLoader(null, request) {
        override fun onAdFailed(error: AdError) {}
        override fun onAdLoaded(ad: MediationAd) {}
    }

    private fun awaitStarted(vararg ids: String) {
        // Polls for up to five seconds, then waits another 100 ms, so a load started too early
        // shows up in the exact list comparison.
        val end = System.currentTimeMillis() + 5000
        while (started.size < ids.size && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(100)
        assertEquals(ids.toList(), started.toList())
    }

    @Test
    fun loadsOneRequestAtATimeInOrderWithoutDuplicates() {
        val adapter = Adapter()
        val mainAd = MainAdapterRegistry.getOrCreateAdapter("queue-test")
        val loaders = listOf("a", "b", "c").map { id ->
            Loader(NativeAdRequest("queue-test").also {
                it.adapter = adapter
                it.unitId = id
            })
        }
        val queue = LoadQueue()
        queue.enqueue(loaders[0], mainAd)
        queue.enqueue(loaders[1], mainAd)
        queue.enqueue(loaders[2], mainAd)
        // Enqueuing b a second time must not start it twice: each list below contains it once.
        queue.enqueue(loaders[1], mainAd)
        awaitStarted("a")
        // Completing a is what lets b start.
        queue.onRequestCompleted(loaders[0].adRequest, null)
        awaitStarted("a", "b")
        queue.onRequestCompleted(loaders[1].adRequest, null)
        awaitStarted("a", "b", "c")
    }
}
