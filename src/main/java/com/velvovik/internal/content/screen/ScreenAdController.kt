/*
 * Runs a full-screen ad unit on top of BaseAdUnit. It loads mediation content, shows it through
 * tryShow, and sends the loaded, failed, shown, clicked and dismissed events to contentCallback,
 * to the legacy adCallback and to loadListeners. The static activeAd in the companion marks the
 * controller whose ad is on screen; while it is this unit, loads are refused and newly loaded
 * content waits in pendingContent until a later startLoad restores it. A show goes show →
 * showDelayed → showInternal → tryShow on the main handler, and a close goes onAdDismissed →
 * closeAd → onAdClosed, which clears activeAd, releases the ad and reloads when autoReload is set.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log

import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.BaseAdUnit
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.invokeAll
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationEntry
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS

import java.util.concurrent.atomic.AtomicLong

/**
 * The request given to BaseAdUnit is a ScreenAdRequest built from format and casId; later casts
 * and lookups through contentRequest depend on that.
 */
internal abstract class ScreenAdController(
    context: Context?,
    casId: String,
    format: AdFormat
) : BaseAdUnit(context, ScreenAdRequest(format, casId)) {

    /**
     * Content that finished loading while this unit's own ad was on screen; it is kept here
     * instead of being bound, then handed to onAdLoadSuccess by the next startLoad or destroyed by
     * destroy.
     */
    private var pendingContent: MediationAd? = null

    /**
     * Set in tryShow just before showScreen; another tryShow compares it with
     * screen_fail_after_sec to decide whether a still-visible ad has outstayed its time.
     */
    private var showStartTime = 0L
    /**
     * Set by show and read by onShowFailed and the show events: it picks "A" or "M" for show_mode
     * and, when true, silences failure callbacks for codes 1, 11, 12 and 13.
     */
    private var isAutoShow = false

    /**
     * Class of the tracked activity when showScreen is called, or null if there is none;
     * lastActivityClass is reset to null at that same moment.
     */
    var activityClass: Class<*>? = null

    var lastActivityClass: Class<*>? = null

    /**
     * Kept on the request; destroy, onShowFailed and onAdClosed all set it to null, so a caller
     * must set it again before each show.
     */
    var adCallback: AdCallback?
        get() = contentRequest.adCallback
        set(value) {
            contentRequest.adCallback = value
        }

    /**
     * Fallback chain, used by onAdLoaded and onAdFailed only when contentCallback is null.
     */
    private var loadListeners: CASEvent<AdLoadCallback>? = null

    var autoShowEnabled: Boolean = false
        set(value) {
            // Only a real change logs and re-registers with appReturnHandler, so setting the same
            // value twice has no effect.
            if (value != field) {
                field = value
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Set auto show enabled $value")
                }
                AppServices.appReturnHandler.changeScreenAdsToShow(this, value)
            }
        }

    /**
     * Invoked through dispatchDestroyEvent, which releaseAd posts after a non-destroying release
     * that leaves no ad active.
     */
    val destroyListeners = CASEvent<Any>()

    val contentCallback: ScreenAdContentCallback? get() = contentRequest.screenCallback

    private val contentRequest get() = adRequest as ScreenAdRequest

    /**
     * A null currentAd makes the isExpired comparison false, so the unit is ready only with
     * unexpired content, while its ad is not on screen, and with syncLoadDelay below 1 (0 is
     * ready, 1500 is not).
     */
    val isReadyToShow: Boolean
        get() = activeAd !== this && currentAd?.isExpired == false && syncLoadDelay < 1

    /**
     * Milliseconds until loaded content may be shown; the load delay of this unit.
     */
    val syncLoadDelay: Int
        get() = getLoadDelay()

    val loadCallback: LoadAdCallback?
        get() = contentRequest.loadCallback

    /**
     * Manual load whose result also goes to [callback].
     */
    fun load(context: Context?, callback: LoadAdCallback?) {
        contentRequest.loadCallback = callback
        // Mode 0 marks this manual load; the automatic reloads after a show failure or a close
        // pass 1.
        startLoad(context, 0)
    }

    override fun onAdLoaded(ad: MediationAd) {
        // contentCallback takes priority; the listener chain is walked only when it is null, and
        // nothing is reported if there is no impression or the unit is neither interstitial nor
        // rewarded.
        val callback = contentCallback
        if (callback != null) {
            impression?.let { callback.onAdLoaded(it) }
        } else {
            val listeners = loadListeners ?: return
            val type = when (this) {
                is InterstitialAdUnit -> AdType.Interstitial
                is RewardedAdUnit -> AdType.Rewarded
                else -> null
            } ?: return
            var node = listeners.root
            while (node != null) {
                // next is read before the call so that a listener that unlinks its own node does
                // not break the walk; an exception from one listener is logged and the rest still
                // run.
                val next = node.next
                try {
                    node.value.onAdLoaded(type)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
    }

    override fun onAdFailed(error: AdError) {
        // Same priority as onAdLoaded; contentCallback gets the request format and the full error,
        // while listeners get the AdType and only the message.
        val callback = contentCallback
        if (callback != null) {
            callback.onAdFailedToLoad(contentRequest.format, error)
            return
        }
        val listeners = loadListeners
        if (listeners != null && listeners.root != null) {
            val type = when (this) {
                is InterstitialAdUnit -> AdType.Interstitial
                is RewardedAdUnit -> AdType.Rewarded
                else -> null
            }
            if (type != null) {
                val message = error.message
                var node = listeners.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(type, message)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
            }
        }
    }

    override fun onAdPresented(impression: AdContentInfoImpl) {
        // The impression listener is told first; revenue goes out only when adCallback also
        // implements AdPaidCallback.
        impressionListener?.onAdImpression(impression)
        val callback = adCallback
        if (callback is AdPaidCallback) {
            callback.onAdRevenuePaid(impression)
        }
    }

    override fun notifyAdClicked(ad: MediationAd) {
        // contentCallback hears the click only when an impression exists, adCallback hears it in
        // all cases.
        impression?.let { impression ->
            contentCallback?.onAdClicked(impression)
        }
        adCallback?.onClicked()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Binding new content now would replace the ad being displayed, so it is parked in
        // pendingContent until startLoad restores it.
        if (activeAd === this) {
            pendingContent = ad
            if (CAS.settings.debugMode) {
                val source = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "$logTag > $source: Saved as pending content during impression"
                )
            }
        } else super.onAdLoadSuccess(request, ad)
    }

    override fun onAdShowed(ad: MediationAd) {
        // Acts only for the unit on screen: it cancels the shared pendingJob, then notifies the
        // callbacks and sends analytics event 9 only when impression.onShown returns true.
        if (activeAd === this) {
            val impression = impression ?: return
            pendingJob?.cancelJob()
            pendingJob = null
            if (impression.onShown(ad, this)) {
                if (contentCallback != null || adCallback != null)
                    CASHandler.main { notifyAdShown(this, impression) }
                impression.initServices.analytics.createEvent(9)?.apply {
                    params.key("show_mode").value(if (isAutoShow) "A" else "M")
                    setContent(impression)
                    CASHandler.work(this)
                }
            }
        }
    }

    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        // activeAd is cleared before releaseAd so that releaseAd sees no active ad and posts the
        // destroy event; a reload with mode 1 follows only when autoReload is on.
        if (activeAd === this) {
            activeAd = null
            releaseAd(false)
            onShowFailed(ad, error)
            if (autoReload) startLoad(null, 1)
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        val impression = impression
        // The close goes ahead only for the active unit, and only if there is no impression or
        // checkAndSetFlag(16) returns false; it runs on the main handler after 100 ms.
        if (this === activeAd && (impression == null || !impression.checkAndSetFlag(16))) {
            CASHandler.main(100) { closeAd(this, ad) }
        }
    }

    override fun releaseAd(destroy: Boolean) {
        // The shared pendingJob is cancelled before the base release; destroy listeners are
        // posted, not called inline, and only when some exist.
        pendingJob?.cancelJob()
        pendingJob = null
        super.releaseAd(destroy)
        if (!destroy && activeAd == null && destroyListeners.root != null)
            CASHandler.post { dispatchDestroyEvent(this) }
    }

    fun destroy() {
        // Refused while this unit's ad is displayed; otherwise autoload is turned off before
        // releasing, so nothing reloads while the unit is torn down.
        if (activeAd === this) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: The Destroy() call is ignored, the ad is still displayed"
                )
            }
            return
        }
        setAutoloadEnabled(false)
        releaseAd(false)
        adCallback = null
        autoShowEnabled = false
        try {
            pendingContent?.destroy()
            pendingContent = null
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Destroy pending content" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
    }

    override fun startLoad(context: Context?, mode: Int) {
        // Three outcomes: refuse with error 12 while displayed, report an unexpired ready ad again
        // through onAdLoaded, or restore pendingContent before falling back to a real load.
        if (activeAd === this) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag: Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one."
            )
            postFailure(AdError(12, "Ad load requested, but a screen ad is still being displayed"))
            return
        }
        val current = currentAd
        if (current != null && !current.isExpired) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Ad load requested, but an ad is already ready to be shown."
                )
            }
            onAdLoaded(current)
        } else {
            val pending = pendingContent
            if (pending != null) {
                pendingContent = null
                if (CAS.settings.debugMode) {
                    val source =
                        if (pending.sourceId == AdSourceId.CUSTOM) pending.sourceName else AdNetwork.getDisplayName(pending.sourceId)
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $source: Restore as pending content")
                }
                onAdLoadSuccess(adRequest, pending)
            } else super.startLoad(context, mode)
        }
    }

    fun show(activity: Activity?, autoShow: Boolean) {
        if (activity != null) {
            AppServices.activityTracker.setCurrentActivity(activity)
        }
        // Event 7 is sent before the delay check, so a rejected show is still recorded. With a
        // delay of 2500 ms the log says 2 seconds because of integer division, and the show fails
        // with code 11.
        isAutoShow = autoShow
        MainAdapterRegistry.createEvent(7, contentRequest.casId)?.apply {
            setFormat(contentRequest.format)
            params.key("show_mode").value(if (isAutoShow) "A" else "M")
            CASHandler.work(this)
        }
        val delay = syncLoadDelay
        if (delay > 0) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Ad will be available in " + delay / 1000 + " seconds"
                )
            }
            onShowFailed(null, AdError(11))
        } else {
            showDelayed(0, true)
        }
    }

    fun setLoadListeners(callback: CASEvent<AdLoadCallback>?) {
        this.loadListeners = callback
    }

    fun showDelayed(time: Int, checkScreen: Boolean) {
        // Every show attempt is posted to the main handler, even with time 0.
        CASHandler.main(time) {
            showInternal(this, checkScreen)
        }
    }

    fun tryShow(checkScreen: Boolean) {
        // The lock check fires only when the screen is locked, the process is not in the
        // foreground, and screenad_check_app_pause is not explicitly false; a null config counts
        // as enabled.
        val adapter = MainAdapterRegistry.findAdapter(contentRequest.casId)
        val config = adapter?.config
        if (AppServices.screenLock?.isLocked == true
            && config?.getParameter("screenad_check_app_pause") != false
            && CASUtilities.isForegroundProcess(AppServices.activityTracker.application).not()
        ) {
            // The first try waits 500 ms once, passing checkScreen false, so the second try fails
            // with code 13 instead of retrying again.
            if (checkScreen) {
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "$logTag: Trying to wait a little longer since the screen is still locked"
                    )
                }
                showDelayed(500, false)
            } else {
                onShowFailed(null, AdError(13))
            }
            return
        }

        // Units whose label starts with "Core" skip the connectivity check.
        if (!contentRequest.unitLabel.startsWith("Core")) {
            if (config?.getParameter("screenad_check_connection") != false
                && AppServices.connectivity.isOnline().not()
            ) {
                onShowFailed(null, AdError.NO_CONNECTION)
                return
            }
        }

        val activeAd = activeAd
        val activeContent = activeAd?.currentAd

        // Handles another ad already on screen, or this unit's own ad; with
        // screenad_break_impr_samef true and a different format, the show fails with code 12.
        if (activeAd != null && activeContent != null) {
            if (activeAd !== this
                && activeAd.contentRequest.format != contentRequest.format
                && config?.getParameter("screenad_break_impr_samef") == true
            ) {
                onShowFailed(null, AdError(12))
                return
            }
            // The timeout comes from the shown ad's source, 50 s by default, and a negative value
            // never expires. If the ad was shown at T with 50, new shows are blocked until T+50000
            // ms; after that the stale ad is failed, or only logged if it is this unit's, and the
            // show goes on.
            val timeout = AdapterRegistry.getByIndex(activeContent.sourceId).loadParams()
                .getIntParameter("screen_fail_after_sec", 50)
            val time = System.currentTimeMillis()
            if (timeout < 0 || time < activeAd.showStartTime + timeout * 1000) {
                if (activeAd === this) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "$logTag: Ad show requested, but a screen ad is still being displayed"
                    )
                } else {
                    onShowFailed(null, AdError(12))
                }
                return
            }
            "Visible ads skipped after timeout: ${time - activeAd.showStartTime}".let {
                if (activeAd === this) Log.println(Log.WARN, "CAS.AI", "$logTag: $it")
                else activeAd.onAdFailedToShow(activeContent, AdError(0, it))
            }
        }

        // With no content and autoReload on, the global controller for this format is searched for
        // up to screenad_show_mct ms (500 by default, negative skips the search), and any ad found
        // is bound.
        if (this.currentAd == null && autoReload) {
            if (config != null) {
                // config is non-null only when adapter is non-null, since config came from
                // adapter?.config.
                val controller = adapter!!.controllers[contentRequest.format.value]
                if (controller != null) {
                    val limit = config.getIntParameter("screenad_show_mct", 500)
                    if (limit >= 0) {
                        try {
                            CASHandler.await(limit) { findBestScreenAd(controller) }?.let {
                                bindAd(it)
                            }
                        } catch (e: Throwable) {
                            Log.println(
                                Log.ERROR, "CAS.AI",
                                "$logTag: Find ad in global cache" + ExceptionFormatter.format(e, StringBuilder(": "))
                            )
                        }
                    }
                }
            }
        }

        val adToShow = this.currentAd
        if (adToShow == null) {
            // The error reports NOT_READY when online and NO_CONNECTION otherwise.
            onShowFailed(
                null,
                if (AppServices.connectivity.isOnline()) AdError.NOT_READY else AdError.NO_CONNECTION
            )
            return
        }
        // activeAd is claimed before the remaining checks, so the failures below happen while this
        // unit is the active one.
        ScreenAdController.activeAd = this
        if (adToShow !is MediationScreenAd) {
            onAdFailedToShow(
                adToShow, AdError(
                    0,
                    "${adToShow::class} must implement ${MediationScreenAd::class.simpleName}"
                )
            )
            return
        }

        val impression = impression ?: run {
            onAdFailedToShow(
                adToShow, AdError(0, "Invalid state, impression not created")
            )
            return
        }
        showStartTime = System.currentTimeMillis()
        if (CAS.settings.debugMode) {
            val source =
                if (adToShow.sourceId == AdSourceId.CUSTOM) adToShow.sourceName else AdNetwork.getDisplayName(adToShow.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $source: Try show")
        }

        val activity = AppServices.activityTracker.activityOrNull
        activityClass = activity?.javaClass
        lastActivityClass = null

        try {
            adToShow.setListener(this)
            adToShow.showScreen(this)
        } catch (e: Throwable) {
            onAdFailedToShow(adToShow, ContentLoadError("Show exception", e))
            return
        }

        // If impression flag 1 is already set, no timeout is started; otherwise one runs for
        // screenad_break_dfs ms (default 4000).
        if ((impression.flags and 1) == 1) return
        ScreenAdLifecycle.startImpressionTimeout(
            impression.initServices.params.getIntParameter("screenad_break_dfs", 4000),
            3, this
        )
    }

    fun onShowFailed(ad: MediationAd?, error: AdError) {
        val source = if (ad == null) "null"
        else if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName
        else AdNetwork.getDisplayName(ad.sourceId)
        Log.println(Log.ERROR, "CAS.AI", "$logTag > $source: Show Failed: $error")

        // Failure callbacks are skipped only for auto-shows with code 1, 11, 12 or 13; adCallback
        // is cleared in every case, and event 8 carries the content only when both the ad and an
        // impression exist.
        if (!isAutoShow || (error.code != 1
                    && error.code != 11
                    && error.code != 12
                    && error.code != 13)
        ) try {
            contentCallback?.onAdFailedToShow(contentRequest.format, error)
            adCallback?.onShowFailed(error.message)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Failed To Show" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }

        adCallback = null

        val impression = impression
        MainAdapterRegistry.createEvent(8, contentRequest.casId)?.apply {
            params.key("error_code").value(error.code)
            params.key("show_mode").value(if (isAutoShow) "A" else "M")
            if (ad != null && impression != null) {
                setContent(impression)
            } else setFormat(contentRequest.format)
            CASHandler.work(this)
        }
    }

    companion object {
        /**
         * Shared by all screen controllers, so at most one counts as on screen at a time.
         */
        @JvmField
        var activeAd: ScreenAdController? = null

        /**
         * Shared job, cancelled in onAdShowed and releaseAd.
         */
        @JvmField
        var pendingJob: CASJob? = null

        @JvmField
        val lastCloseTime = AtomicLong()

        private fun showInternal(controller: ScreenAdController, checkScreen: Boolean) {
            controller.tryShow(checkScreen)
        }

        // Picks the highest priced loaded bidding entry, or the next waterfall entry if it pays more.
        private fun findBestScreenAd(controller: MediationRequestController): MediationScreenAd? {
            // Bidding entries are skipped when marked skipped, without an ad, or still holding a
            // MediationAdBid. A later entry wins when its floor is greater than or equal to the
            // current best, so floors 0.8, 1.2, 1.2 pick the third. A cached waterfall unit
            // replaces it only with a strictly higher floor, such as 1.5. Starting at -10.0 lets
            // any cached unit win when no bid qualifies, and an ad that is not a MediationScreenAd
            // yields null.
            var bestEntry: MediationEntry? = null
            var bestPrice = -10.0
            for (index in controller.bidding.units.indices) {
                val entry = controller.bidding.units[index]
                if (entry.isSkipped) continue
                val ad = entry.ad
                if (ad != null && ad !is MediationAdBid && (bestEntry == null || !(bestPrice > entry.request.floor))) {
                    bestEntry = entry
                    bestPrice = entry.request.floor
                }
            }
            controller.waterfall.findCachedUnit()?.let {
                if (bestPrice < it.request.floor) {
                    bestEntry = it
                }
            }
            return bestEntry?.takeAd() as? MediationScreenAd
        }

        private fun closeAd(controller: ScreenAdController, ad: MediationAd) {
            controller.onAdClosed(ad)
        }

        private fun notifyAdShown(adController: ScreenAdController, impression: AdContentInfoImpl) {
            try {
                adController.contentCallback?.onAdShowed(impression)
                val callback = adController.adCallback
                if (callback != null) {
                    callback.onShown(impression)
                }
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    adController.logTag + ": On Ad Shown" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }

        private fun dispatchDestroyEvent(adController: ScreenAdController) {
            invokeAll(adController.destroyListeners)
        }
    }

    open fun onAdClosed(ad: MediationAd) {
        // Blocks app-return shows for 10 s; activeAd is cleared before releaseAd so destroy
        // listeners are posted, and adCallback is dropped after the callbacks, so a reload with
        // mode 1 starts without it.
        AppServices.appReturnHandler.showBlockedUntil = System.currentTimeMillis() + 10000L
        activeAd = null
        if (CAS.settings.debugMode) {
            val source = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $source: Closed")
        }
        releaseAd(false)
        try {
            impression?.let { contentCallback?.onAdDismissed(it) }
            adCallback?.onClosed()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Dismissed" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
        adCallback = null
        if (autoReload) startLoad(null, 1)
    }

}
