package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs tasks on the main thread, on the worker thread (post, work) and on the IO thread (postIO).
 * A delayed task returns a CASJob that can cancel it; a posted CASJob repeats after its delay
 * while it stays active.
 */
object CASHandler {

    /**
     * Handler that runs a CASJob again after the delay it was sent with, as long as the job is
     * still active and still bound to this handler.
     */
    private class JobHandler(looper: Looper) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            val job = msg.callback as? CASJob
            val delay = msg.arg1
            super.dispatchMessage(msg)
            // Checked after the run. A SingleJob clears its handler while running, so it fires
            // once. A job cancelled or moved to another handler during its run is not resent. A
            // job sent with 1000 runs again 1000 ms after each run ends.
            if (job != null && job.jobHandler === this && job.isJobActive) {
                send(job, delay)
            }
        }

        fun send(job: CASJob, delayMillis: Int) {
            val msg = Message.obtain(this, job)
            msg.arg1 = delayMillis
            sendMessageDelayed(msg, delayMillis.toLong())
        }
    }

    /**
     * Wraps a plain task so it can be cancelled; it runs once.
     */
    private class SingleJob(private val task: Runnable) : CASJob {
        @Volatile
        override var jobHandler: Handler? = null

        override val isJobActive: Boolean
            get() = jobHandler != null

        override fun cancelJob() {
            jobHandler?.removeCallbacks(this)
            jobHandler = null
        }

        override fun run() {
            // Cleared before the task, so the job reads inactive during its own run and is not
            // repeated.
            jobHandler = null
            task.run()
        }
    }

    private val mainJobHandler = JobHandler(Looper.getMainLooper())

    val mainHandler: Handler
        get() = mainJobHandler

    /**
     * The thread starts on first use. lazy creates it only once, and looper blocks until the
     * thread has one.
     */
    private val workHandler: JobHandler by lazy { JobHandler(startThread("CAS.Work")) }

    private val ioHandler: JobHandler by lazy { JobHandler(startThread("CAS.IO")) }

    private fun startThread(name: String): Looper {
        val thread = HandlerThread(name)
        thread.start()
        return thread.looper
    }

    private fun schedule(handler: JobHandler, delayMillis: Int, task: Runnable): CASJob {
        val job = task as? CASJob ?: SingleJob(task)
        // Rebinding stops repeats on a handler the job was sent to before; a message already
        // queued there still runs once.
        job.jobHandler = handler
        handler.send(job, delayMillis)
        return job
    }

    @get:JvmName("isMainThreadValue")
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    fun isMainThread(): Boolean = isMainThread

    /**
     * Posts the task to the main thread, also when called on it.
     */
    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun main(delayMillis: Int, task: Runnable): CASJob = schedule(mainJobHandler, delayMillis, task)

    /**
     * Posts the task to the worker thread.
     */
    fun post(task: Runnable) {
        workHandler.post(task)
    }

    fun post(delayMillis: Int, task: Runnable): CASJob = schedule(workHandler, delayMillis, task)

    /**
     * Runs tracking and analytics work on the worker thread.
     */
    fun work(task: Runnable) {
        workHandler.post(task)
    }

    /**
     * Posts blocking network or disk work to the IO thread.
     */
    fun postIO(task: Runnable) {
        ioHandler.post(task)
    }

    /**
     * Runs the block on the worker thread and waits up to timeoutMillis for its result; null when
     * the time runs out. An exception of the block is thrown here. On the worker thread itself the
     * block runs at once.
     */
    fun <T> await(timeoutMillis: Int, block: () -> T?): T? {
        // Posting from the worker itself would stall for the whole timeout, since the block could
        // only run after this call returns.
        if (Looper.myLooper() == workHandler.looper) return block()
        val latch = CountDownLatch(1)
        var result: T? = null
        var error: Throwable? = null
        workHandler.post {
            try {
                result = block()
            } catch (e: Throwable) {
                error = e
            } finally {
                latch.countDown()
            }
        }
        // After a timeout the block still runs and its result is dropped. A block that returns
        // null cannot be told apart from a timeout.
        if (!latch.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)) return null
        error?.let { throw it }
        return result
    }
}
