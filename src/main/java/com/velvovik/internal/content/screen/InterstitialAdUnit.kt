/*
 * Interstitial screen-ad controller that holds back reloads until a minimum interval has passed
 * since the last close. The interval comes from remote configuration once selectLoader sees an
 * initialized adapter, else from localMinInterval, else from the CAS settings. onAdClosed stamps
 * lastCloseTime, and getLoadDelay measures the remaining wait from that stamp.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal class InterstitialAdUnit(context: Context?, casId: String)
    : ScreenAdController(context, casId, AdFormat.INTERSTITIAL) {

    /**
     * -1 means unset; any value of zero or more, written by selectLoader, takes priority over
     * localMinInterval.
     */
    var remoteMinInterval = -1
    var localMinInterval = -1

    override fun getLoadDelay(): Int {
        var delay = AppServices.getAdDelay()
        val interval = when {
            remoteMinInterval > -1 -> remoteMinInterval
            localMinInterval != -1 -> localMinInterval
            else -> CAS.settings.interstitialInterval
        }
        if (interval > 0) {
            // lastCloseTime is in milliseconds, so interval seconds are
            // scaled by 1000.
            val nextTime = lastCloseTime.get() + interval * 1000L - System.currentTimeMillis()
            // Example: an interval of 30 s with a close 10 s ago gives nextTime 20000 ms, which
            // replaces any smaller base delay.
            if (nextTime > 0L) {
                delay = max(delay, nextTime.toInt())
            }
        }
        return delay
    }

    override fun onAdClosed(ad: MediationAd) {
        // Recorded here so the next getLoadDelay counts the interval from this close.
        lastCloseTime.set(System.currentTimeMillis())
        super.onAdClosed(ad)
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized()) {
            remoteMinInterval = mainAdapter.initServices.config.intervals[adRequest.format.value]
            if (remoteMinInterval > 0 && CAS.settings.debugMode) {
                Log.d("CAS.AI", "${getLogTag()}: Min interval locked to $remoteMinInterval by remote configuration")
            }
        }
    }
}
