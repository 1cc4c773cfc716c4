/*
 * Counts the seconds a banner is mostly on screen and starts a reload once the refresh interval is
 * reached. resume arms the job and posts it to CASHandler.main with a 1000 ms delay, but only when
 * the renderer holds an ad that is neither loaded nor loading. The active flag gates run, resume
 * and cancelJob, so repeated pauses or resumes do nothing. elapsedSeconds survives a pause and
 * resets only when a refresh starts.
 */
package com.velvovik.internal.content.banner

import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.AdapterHolder
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerRefreshJob(renderer: BannerAdUnit) : CASJob {

    /**
     * The renderer is held through a WeakReference, so once it is collected, run turns the job
     * off.
     */
    val rendererRef = AdapterHolder(WeakReference(renderer))
    val active = AtomicBoolean(false)
    override var jobHandler: Handler? = null

    @Volatile
    var elapsedSeconds = 0

    override fun cancelJob() {
        // getAndSet lets only the first cancel log and remove callbacks.
        if (!active.getAndSet(false)) return
        rendererRef.reference?.get()?.let {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${it.logTag}: Refresh ad paused after ${elapsedSeconds} sec"
                )
        }
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }

    override val isJobActive: Boolean
        get() = active.get()

    override fun run() {
        if (!active.get()) return
        val renderer = rendererRef.reference?.get()
        val bannerView = renderer?.bannerView

        // These cases turn the job off entirely instead of skipping one tick.
        if (renderer == null || bannerView == null || renderer.isLoading) {
            active.set(false)
            return
        }
        // Count only the seconds while more than half of the banner is visible
        if (bannerView.visibility != View.VISIBLE) return
        val visibleRect = Rect()
        if (!bannerView.getLocalVisibleRect(visibleRect)) return
        // Both sides must exceed half; a 320x50 view needs a visible width above 160 and a visible
        // height above 25.
        if (visibleRect.width() <= bannerView.width / 2
            || visibleRect.height() <= bannerView.height / 2
        ) return

        elapsedSeconds++
        val intervalSec = renderer.lastValidRefreshInterval.takeUnless { it < 0 }
            ?: CAS.settings.bannerRefreshInterval

        // A refresh fires when 1 ≤ interval ≤ elapsed, so with an interval of 30 it fires on the
        // 30th counted second. An interval below 1 never fires.
        if (intervalSec !in 1..elapsedSeconds) return

        // The job is cleared before loading, so after a refresh only resume can start counting
        // again.
        active.set(false)

        if (CAS.settings.debugMode)
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                "${renderer.logTag}: Refresh ad after $elapsedSeconds sec"
            )
        elapsedSeconds = 0
        renderer.startLoad(null, 2)
    }

    fun resume(renderer: BannerAdUnit) {
        if (renderer.currentAd == null
            || renderer.isLoaded
            || renderer.isLoading
        ) return

        val intervalSec = renderer.lastValidRefreshInterval.takeUnless { it < 0 }
            ?: CAS.settings.bannerRefreshInterval
        // Refresh is disabled, or the elapsed count has already passed the interval.
        if (intervalSec < 1 || intervalSec < elapsedSeconds) return
        // A job that is already active is not posted a second time.
        if (active.getAndSet(true)) return

        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                "${renderer.logTag}: Refresh ad resumed from $elapsedSeconds sec"
            )
        }

        CASHandler.main(1000, this)
    }
}
