/*
 * Drives a banner view: it loads a banner ad, puts the ad's view into the CASBannerView and
 * reports load, failure, click and impression to the AdViewListener. Loaded ads arrive in
 * onAdLoaded, which swaps the child view and marks the impression with flag bit 32. It also
 * resumes the refresh job when the banner is visible. onAdPresented then delivers the impression
 * at most once. Failures go through onAdFailed or onAdShowFailed, which release the ad and may
 * start a new load through reloadIfNeeded. Forced releases are ignored, so only non-forced calls
 * remove the current banner. selectLoader takes the refresh interval from the main adapter's
 * configuration.
 */
package com.velvovik.internal.content.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.BaseAdUnit
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdTrackingEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

internal class BannerAdUnit(
    context: Context,
    view: CASBannerView,
    casID: String,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : BaseAdUnit(context, BannerAdRequest(AdFormat.BANNER, casID)) {

    /**
     * The size is stored in the BannerAdRequest, so a change applies to that request object
     * directly; getLogTag also appends it.
     */
    var adSize: AdSize
        get() = (adRequest as BannerAdRequest).adSize
        set(value) {
            (adRequest as BannerAdRequest).setAdSize(value)
        }
    var adViewListener: AdViewListener? = null
    val bannerView: CASBannerView? = view
    /**
     * Stays -1 until selectLoader reads the configuration, and then takes whatever value is
     * configured, negative ones included.
     */
    var refreshInterval: Int = -1
    @Volatile
    var lastValidRefreshInterval: Int = -1
    /**
     * Its elapsedSeconds is reset to 0 by onAdLoaded and onAdFailed. The job is cancelled by
     * destroyAd and resumed by onAdLoaded.
     */
    val refreshJob = BannerRefreshJob(this)

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView,
                defStyleAttr, 0
            )
            // getInt returns 0 when the attribute is absent, and 0 keeps the request's default
            // size. Values 1, 3, 4 and 5 choose specific sizes, and any other value, such as 2,
            // gives AdSize.BANNER.
            val bannerSize = typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)
            typedArray.recycle()
            if (bannerSize != 0) adSize = when (bannerSize) {
                1 -> AdSize.getSmartBanner(context)
                3 -> AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.BANNER
            }
        }
        // In the layout editor a placeholder TextView is drawn at the banner's pixel size. An
        // adaptive size is replaced by AdSize.BANNER before measuring, which also changes the
        // request's size.
        if (view.isInEditMode) {
            val textView = TextView(context)
            textView.setBackgroundColor(Color.rgb(0, 196, 147))
            textView.setTextColor(Color.BLACK)
            textView.text = "CAS Banner View"
            textView.gravity = Gravity.CENTER
            if (adSize.isAdaptive) adSize = AdSize.BANNER
            val pxSize = adSize.toPixels(context)
            view.addView(textView, pxSize.x, pxSize.y)
        }
    }

    override fun getLogTag(): String = super.getLogTag() + adSize

    override fun onAdFailed(error: AdError) {
        // Error code 1 drops the current ad first. For other codes a previously shown ad stays:
        // its refresh timer restarts and the listener gets a loaded callback instead of a failure.
        if (error.code == 1)
            releaseAd(false)
        val currentAd = currentAd
        if (currentAd != null) {
            refreshJob.elapsedSeconds = 0
            notifyViewLoaded()
        } else {
            notifyViewFailed(error)
        }
    }

    override fun destroyAd(ad: MediationAd) {
        // Refresh is stopped and the child views are removed before the mediation ad is destroyed.
        // A failure to remove the views is logged and does not stop the destroy.
        refreshJob.cancelJob()
        try {
            bannerView?.removeAllViews()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                getLogTag() + ": Remove all child views" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
        super.destroyAd(ad)
    }

    private fun notifyViewFailed(e: AdError) {
        try {
            val bannerView = bannerView
            if (bannerView != null)
                adViewListener?.onAdViewFailed(bannerView, e)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                getLogTag() + ": Ad View Failed" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
    }

    private fun notifyViewLoaded() {
        try {
            val bannerView = bannerView
            if (bannerView != null)
                adViewListener?.onAdViewLoaded(bannerView)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                getLogTag() + ": On Ad View Loaded" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
    }

    fun reloadIfNeeded() {
        // Starts a load only when auto reload is on, no load is running, nothing is loaded and no
        // ad is held. A CAS ID, or a CAS.manager that can supply one, must also be present;
        // otherwise the call does nothing.
        if (autoReload && !isLoading && !isLoaded) {
            if (currentAd == null)
                if (adRequest.casId.isNotEmpty() || CAS.manager != null)
                    startLoad(null, 1)
        }
    }

    override fun loadAd(format: AdFormat) {
        if (!isLoading && !isLoaded) {
            // A held ad is handled by type before loading. An agent is deactivated and its
            // impression completed, any error is logged as a warning, and loading continues. A
            // single ad is released and a load is scheduled on the main thread, and this call
            // returns without loading.
            currentAd?.let { ad ->
                if (ad is MediationBannerAgent) {
                    try {
                        ad.setActiveAd(false)
                        ad.impressionComplete()
                    } catch (e: Throwable) {
                        val source = if (ad.getSourceId() == AdSourceId.CUSTOM) ad.getSourceName()
                        else AdNetwork.getDisplayName(ad.getSourceId())
                        Log.println(
                            Log.WARN, "CAS.AI",
                            getLogTag() + " > " + source + ": Impression complete" +
                                ExceptionFormatter.format(e, StringBuilder(": "))
                        )
                    }
                } else if (ad is MediationSingleAd) {
                    if (CAS.settings.debugMode) {
                        val source = if (ad.getSourceId() == AdSourceId.CUSTOM) ad.getSourceName()
                        else AdNetwork.getDisplayName(ad.getSourceId())
                        Log.println(
                            Log.DEBUG, "CAS.AI",
                            getLogTag() + " > " + source + ": Single Ad destroy before load new ad"
                        )
                    }
                    CASHandler.main { reloadAd(this) }
                    return
                }
            }
            adRequest.apply {
                // An empty CAS ID is filled from CAS.manager when a manager exists; otherwise it
                // stays empty.
                if (casId.isEmpty()) CAS.manager?.getManagerID()?.let { casId = it }
            }
            super.loadAd(adRequest.format)
        } else if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                getLogTag() + ": Loading Ad in progress, please wait for the load response"
            )
        }
    }

    override fun notifyAdClicked(ad: MediationAd) {
        val bannerView = bannerView
        if (bannerView != null)
            adViewListener?.onAdViewClicked(bannerView)
    }

    override fun onAdPresented(impression: AdContentInfoImpl) {
        // Bit 32 is set in onAdLoaded once the view is attached. Until then the impression is not
        // delivered to listeners; bit 64 marks it delivered, so it reaches them once.
        if ((impression.flags and 32) == 32 && !impression.checkAndSetFlag(64)) {
            try {
                impressionListener?.onAdImpression(impression)
                val bannerView = bannerView
                if (bannerView != null)
                    adViewListener?.onAdViewPresented(bannerView, impression)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    getLogTag() + ": On Ad View impression" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }
    }

    override fun selectLoader(mainAdapter: MainAdAdapter) {
        super.selectLoader(mainAdapter)
        if (mainAdapter.isInitialized()) {
            // The interval is indexed by the format's value and is read only after the adapter is
            // initialized; until then refreshInterval keeps its previous value.
            val interval = mainAdapter.initServices.config.intervals[adRequest.format.value]
            refreshInterval = interval
            // lastValidRefreshInterval keeps the last non-negative interval, while refreshInterval
            // may become -1.
            if (interval > -1) lastValidRefreshInterval = interval
        }
    }

    override fun releaseAd(force: Boolean) {
        // A forced release keeps the current ad and its view, so the forced release in
        // handleAdExpired leaves the banner in place. Only non-forced calls reach the base
        // release.
        if (force) return
        super.releaseAd(false)
    }

    override fun onAdLoaded(ad: MediationAd) {
        val bannerView = bannerView
        // Without a banner view the ad cannot be displayed, so it is destroyed here and the unit
        // is released.
        if (bannerView == null) {
            try {
                ad.destroy()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    getLogTag() + ": On Destroy" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
            releaseAd(false)
            return
        }
        refreshJob.elapsedSeconds = 0

        try {
            // A non-banner ad throws on this cast and ends in the catch below. That catch tracks
            // the render failure, releases the ad and starts a new load.
            val agent = ad as MediationBannerAd
            agent.setListener(this)
            val view = agent.createView(adRequest as BannerAdRequest, this)
            AdLayoutUtils.prepareAdView(view)
            try {
                bannerView.removeAllViews()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    getLogTag() + ": Remove all child" + ": " + Log.getStackTraceString(e)
                )
            }
            bannerView.addView(view)
            if (view.visibility != View.VISIBLE)
                view.visibility = View.VISIBLE
            notifyViewLoaded()

            impression?.let {
                // Bit 32 must be set before onAdPresented is called, because that method requires
                // it. If bit 2 is already set, onAdPresented runs right away, and its bit 64 check
                // still limits delivery to once.
                it.checkAndSetFlag(32)
                if ((it.flags and 2) == 2) onAdPresented(it)
            }

            impression?.onShown(ad, this)

            // Top down layout check for ignore invisible detached banners.
            if (bannerView.parent != null && bannerView.visibility == View.VISIBLE
                && bannerView.windowVisibility == View.VISIBLE
                && (bannerView.parent as? ViewGroup)?.isShown != false
            ) {
                // Refresh and reload start only when the banner is attached and visible, and its
                // window and parent are shown as well.
                refreshJob.resume(this)
                reloadIfNeeded()
            }
            // Only debug builds with debug mode on log the view tree below the banner.
            if (AppServices.isDebugBuild() && CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", getLogTag() + ": " + buildString {
                    append('\n')
                    appendViewTree(this, bannerView, "", true, 1)
                })
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                getLogTag() + ": Render banner ad failed" + ExceptionFormatter.format(e, StringBuilder(": "))
            )

            CASHandler.work(
                AdTrackingEvent(
                    16,
                    adRequest.casId,
                    ContentLoadError("Render banner ad failed", e),
                    ad.getSourceId(),
                    adRequest.format,
                    32
                )
            )

            releaseAd(false)
            startLoad(null, 3)
        }
    }

    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            val source = if (ad.getSourceId() == AdSourceId.CUSTOM) ad.getSourceName() else AdNetwork.getDisplayName(ad.getSourceId())
            Log.println(Log.DEBUG, "CAS.AI", getLogTag() + " > " + source + ": " + "Failed: $error")
        }
        // The release comes before reloadIfNeeded, so that method sees no current ad and can start
        // a new load.
        releaseAd(false)
        notifyViewFailed(error)
        reloadIfNeeded()
    }

    private companion object {

        /**
         * loadAd uses this for a single ad: it drops that ad and then calls scheduleLoad.
         */
        fun reloadAd(unit: BannerAdUnit) {
            unit.releaseAd(false)
            unit.scheduleLoad()
        }

        fun appendViewTree(
            builder: StringBuilder,
            view: View,
            prefix: String,
            isLast: Boolean,
            depth: Int
        ) {
            // Depth starts at 1 for the banner view. Levels 1 to 4 are printed and the children of
            // level 4 are not visited, so this guard only stops a first call made with a depth
            // above 4.
            if (depth > 4) return
            val connector = if (isLast) "└── " else "├── "
            // A view without layout params is printed as MATCH_PARENT, which appears as -1.
            val width = view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
            val height = view.layoutParams?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
            val tag = if (view.tag == null) "" else (" tag=" + view.tag.toString())
            // Prints the resource entry name when it can be resolved, and otherwise the numeric
            // id.
            val id = if (view.id == View.NO_ID) ""
            else try {
                " id=" + view.resources.getResourceEntryName(view.id)
            } catch (_: Exception) {
                " id=${view.id}"
            }
            builder.append(prefix)
            builder.append(connector)
            builder.append(view.javaClass.simpleName)
            builder.append(" (w=").append(width)
            builder.append(", h=").append(height).append(')')
            builder.append(id)
            builder.append(tag)
            builder.appendLine()

            if (view is ViewGroup && depth < 4) {
                // Children of a last child are indented with spaces and others with a vertical
                // bar, so the branch lines stay continuous. For example, the root is passed as
                // last, so its children get a four-space prefix.
                val childPrefix = prefix + if (isLast) "    " else "│   "
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    appendViewTree(
                        builder, child, childPrefix,
                        isLast = i == view.childCount - 1,
                        depth = 1 + depth
                    )
                }
            }
        }
    }
}
