/*
 * Wraps a mediation ad so Google's mediation layer can use it as a banner, interstitial, rewarded
 * or app-open ad, and passes the ad's events back to Google. Events arrive through the
 * MediationAdListener methods and go to the stored Google callback, and most of them are posted to
 * the main thread through CASHandler.main. The callback, view and weak listener are set from
 * outside through the setters, and the activity is captured by showAd. The view must be set before
 * Google calls getView. Show failures from any source go through onAdFailedToShow, which also
 * notifies the weakly held listener.
 */
package com.velvovik.adapters.google.wrapper

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import java.lang.ref.WeakReference

internal class MediationAdBridge(private val format: AdFormat, val ad: MediationAd) : MediationAdListener,
    MediationBannerAd,
    MediationInterstitialAd, MediationRewardedAd, MediationAppOpenAd {

    /**
     * Google-side callback. While it is null, clicks, impressions, opens, closes and rewards are
     * dropped without error.
     */
    private var callback: MediationAdCallback? = null
    /**
     * Returned by getView through a non-null assertion, so it must be set before a banner is
     * requested or getView throws a NullPointerException.
     */
    private var view: View? = null
    /**
     * Captured in showAd only when the given context is an Activity; requireUIContext prefers it
     * over the context service.
     */
    private var activity: Activity? = null
    /**
     * Held weakly so the bridge does not keep the listener alive; only expired and failed-to-show
     * events are forwarded to it, on the calling thread.
     */
    private var listenerRef: WeakReference<MediationAdListener>? = null

    override val contextService: ContextService
        get() = MediationAdFactory.getContextService()

    override fun getLogTag(): String =
        format.label + " > Bridge"

    fun destroyAd() {
        ad.destroy()
    }

    fun setCallback(callback: MediationAdCallback?) {
        this.callback = callback
    }

    fun setView(view: View?) {
        this.view = view
    }

    fun setListenerRef(listenerRef: WeakReference<MediationAdListener>?) {
        this.listenerRef = listenerRef
    }

    override fun getView(): View {
        return view!!
    }

    /**
     * Clicks, dismissals and impressions are posted to the main thread before they reach the
     * Google callback.
     */
    override fun onAdClicked(ad: MediationAd) {
        CASHandler.main {
            notifyAdClicked()
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        CASHandler.main {
            notifyAdClosed()
        }
    }

    /**
     * Expiry goes only to the weak listener; the Google callback is not told.
     */
    override fun onAdExpired(ad: MediationAd) {
        listenerRef?.get()?.onAdExpired(ad)
    }

    /**
     * Builds a Google AdError from the code and message of the incoming error, with "com.velvovik"
     * as the domain.
     */
    override fun onAdFailedToShow(ad: MediationAd, error: com.cleversolutions.ads.AdError) {
        val googleError = AdError(
            error.code,
            error.message,
            "com.velvovik"
        )
        listenerRef?.get()?.onAdFailedToShow(ad, error)

        // Copied into a local so the posted block uses the callback present when the event
        // arrived, even if setCallback changes it afterwards; banner formats never get a show
        // failure through the callback.
        val callback = callback
        if (
            (format == AdFormat.APP_OPEN ||
                    format == AdFormat.INTERSTITIAL ||
                    format == AdFormat.REWARDED) &&
            callback != null
        ) {
            CASHandler.main {
                notifyAdFailedToShow(callback, googleError)
            }
        }
    }

    override fun onAdImpression(ad: MediationAd) {
        CASHandler.main {
            notifyAdImpression()
        }
    }

    override fun onAdShowed(ad: MediationAd) {
        // The open is reported only if a callback exists at event time; a rewarded callback also
        // gets onVideoStart first.
        val callback = callback
        if (callback != null) {
            CASHandler.main {
                notifyAdOpened(callback)
            }
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        // A reward is reported only for the REWARDED format with a rewarded callback; video
        // complete is reported before the reward.
        if (format == AdFormat.REWARDED) {
            val callback = callback
            if (callback != null && callback is MediationRewardedAdCallback) {
                CASHandler.main {
                    notifyRewardEarned(callback)
                }
            }
        }
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        // Uses the activity from showAd, then the context service's current activity; if neither
        // is available it reports a show failure with code 13 and returns null.
        return activity ?: contextService.activityOrNull
                ?: run {
                    onAdFailedToShow(ad, com.cleversolutions.ads.AdError(13))
                    null
                }
    }

    override fun showAd(context: Context) {
        // An ad that is not a screen ad cannot be shown, so the show fails with NOT_READY.
        val screenAd = ad as? MediationScreenAd
        if (screenAd == null) {
            onAdFailedToShow(ad, com.cleversolutions.ads.AdError.NOT_READY)
            return
        }
        // The activity is stored and this bridge is registered as the listener before showScreen,
        // so requireUIContext and the events raised during showing both reach this bridge.
        activity = context as? Activity
        try {
            screenAd.setListener(this)
            screenAd.showScreen(this)
        } catch (ex: Throwable) {
            // Any throwable from registering or showing is logged with its stack trace and
            // reported as a show failure with code 0 and the exception message.
            val msg = ": " + Log.getStackTraceString(ex)
            // Source 32 reports its own source name
            val name = if (screenAd.sourceId == AdSourceId.CUSTOM) {
                screenAd.sourceName
            } else {
                AdNetwork.getDisplayName(screenAd.sourceId)
            }
            Log.e("CAS.AI", "$logTag > $name: Show screen failed$msg")
            onAdFailedToShow(this.ad, com.cleversolutions.ads.AdError(0, ex.message))
        }
    }

    private fun notifyAdClosed() {
        callback?.onAdClosed()
    }

    private fun notifyAdClicked() {
        callback?.reportAdClicked()
    }


    /**
     * Chooses the failure method by callback type; any other callback type gets nothing.
     */
    private fun notifyAdFailedToShow(callback: MediationAdCallback, error: AdError) {
        if (callback is MediationAppOpenAdCallback) {
            callback.onAdFailedToShow(error)
        } else if (callback is MediationInterstitialAdCallback) {
            callback.onAdFailedToShow(error)
        } else if (callback is MediationRewardedAdCallback) {
            callback.onAdFailedToShow(error)
        }
    }

    private fun notifyAdOpened(callback: MediationAdCallback) {
        if (format == AdFormat.REWARDED && callback is MediationRewardedAdCallback) {
            callback.onVideoStart()
        }
        callback.onAdOpened()
    }

    private fun notifyRewardEarned(callback: MediationRewardedAdCallback) {
        callback.onVideoComplete()
        callback.onUserEarnedReward()
    }

    private fun notifyAdImpression() {
        callback?.reportAdImpression()
    }
}
