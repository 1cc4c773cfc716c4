package com.velvovik.internal.content.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.BaseAdLoader
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class NativeAdLoader(
    context: Context,
    casId: String,
    val callback: NativeAdContentCallback
) : BaseAdLoader(context, NativeAdRequest(casId)) {

    /**
     * Number of ads still to load in one batch; each successful load lowers it by one.
     */
    var queuedRequests = 0

    override fun onAdFailed(error: AdError) {
        callback.onNativeAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: MediationAd) {
        // The native request only delivers native content, so this cast is expected to hold.
        ad as MediationNativeAdContent
        // The constructor passes a NativeAdRequest, so this cast matches it.
        val request = adRequest as NativeAdRequest

        val info = AdContentInfoImpl(
            ad,
            AdFormat.NATIVE,
            request.casId,
            request.elapsedMillis,
            0
        )

        val content = NativeAdContentImpl(
            ad,
            callback,
            info,
            request.adChoicesPlacement
        )

        // Set before the content reaches the callback so impressions that follow can reach the
        // listener.
        content.impressionListener = impressionListener
        // The next load of the batch starts only once this ad is delivered, as loadAd cancels a
        // pending loaded callback.
        if (queuedRequests > 0) scheduleLoad()
        callback.onNativeAdLoaded(content, content.impression)
    }

    /**
     * Read when each ad is delivered, so a listener set later reaches only ads delivered after it.
     */
    var impressionListener: OnAdImpressionListener? = null

    override fun handleError(e: AdError?) {
        // e.g. a batch of 3 drops to 2 after one success and loading goes on. An error at any
        // point sets it to 0 and reports that error.
        if (e == null) {
            // A null error means one ad succeeded, so one queued request is done.
            queuedRequests--
        } else {
            // Any error drops the rest of the batch and reports that error.
            queuedRequests = 0
        }

        // Keep loading while queued requests remain
        if (queuedRequests > 0) {
            if (CAS.settings.debugMode)
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "$logTag: Requests left in the queue: $queuedRequests"
                )

            // Resets load state so the next load, scheduled once this ad is delivered, starts
            // fresh instead of treating this one as done.
            isLoaded = false
            loadMode = 0
        } else {
            // With none left, the request is completed, passing null after success.
            adRequest.reportMainError(e)
        }
    }

}
