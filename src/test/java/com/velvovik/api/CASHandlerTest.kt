/*
 * Checks how the main-thread handler repeats a job. The first run comes only after the delay, and
 * the job is posted again after the same delay while it reports itself active. Cancelling it, or
 * passing a plain lambda, ends the repeats.
 */
package com.velvovik.api

import android.os.Handler
import android.os.Looper
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASHandlerTest {

    /**
     * Reports itself active until it has run activeRuns times, so the handler stops after exactly
     * that many runs.
     */
    private class CountingJob(private val activeRuns: Int) : CASJob {
        var runs = 0
        override var jobHandler: Handler? = null
        override val isJobActive: Boolean
            get() = runs < activeRuns

        override fun cancelJob() {
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }

        override fun run() {
            runs++
        }
    }

    @Test
    fun activeJobRunsAgainEveryDelayUntilInactive() {
        val job = CountingJob(3)
        CASHandler.main(1000, job)
        assertEquals(CASHandler.mainHandler, job.jobHandler)
        // Runs come at 1000 and 2000 ms, so 2500 ms gives two. The third run, at 3000 ms, makes
        // the job inactive, and no fourth run follows however long the looper idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(2, job.runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(3, job.runs)
    }

    @Test
    fun cancelledJobStopsRepeating() {
        val job = CountingJob(100)
        CASHandler.main(1000, job)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // At 1500 ms one run has happened; cancelling removes the run posted for 2000 ms and
        // clears the handler.
        job.cancelJob()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, job.runs)
        assertNull(job.jobHandler)
    }

    @Test
    fun plainTaskRunsOnceAndItsJobEnds() {
        var runs = 0
        val job = CASHandler.main(500) { runs++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, runs)
        assertEquals(false, job.isJobActive)
    }
}
