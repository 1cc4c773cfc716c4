package com.velvovik.sdk.base

import android.os.Handler

/**
 * Task posted through CASHandler. Posting sets jobHandler, and the handler runs the job again
 * after the same delay for as long as the job stays active.
 */
interface CASJob : Runnable {
    /**
     * Set by CASHandler when the job is scheduled. A handler repeats the job only while this still
     * points at that handler.
     */
    var jobHandler: Handler?

    val isJobActive: Boolean

    fun cancelJob()
}
