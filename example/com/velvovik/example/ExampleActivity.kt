/*
 * Runs a chain of ad formats from one activity. onCreate builds the manager and the three
 * screen-ad units, gives each a Callback whose lambda shows the ad as soon as it loads, and starts
 * only the interstitial load. Each later step starts in Callback.onAdDismissed, which switches on
 * the dismissed format: interstitial leads to the rewarded load, rewarded to the app open load,
 * and app open to app-return ads plus the native load. Load and show failures are only logged, so
 * the chain stops there. The loaded native ad is kept in a field so that onDestroy can release it.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback

/**
 * The example app: starts the SDK for the manager id given in the intent ("demo" by default),
 * then loads and shows an interstitial, a rewarded ad and an app open ad one after another, and
 * finally turns app-return ads on and shows a native ad. A banner at the bottom loads by itself
 * once on screen and refreshes while visible. Every callback is logged.
 */
class ExampleActivity : Activity() {

    /**
     * Built in onCreate and later used by enableAppReturnAds; the manager's own interstitial
     * serves the app-return ads.
     */
    lateinit var manager: MediationManager
    private lateinit var interstitial: CASInterstitial
    private lateinit var rewarded: CASRewarded
    private lateinit var appOpen: CASAppOpen
    private lateinit var nativeLoader: CASNativeLoader
    lateinit var nativeView: CASNativeView
    /**
     * Null until NativeCallback receives a loaded ad, so onDestroy has to use a safe call.
     */
    private var nativeAd: NativeAdContent? = null
    lateinit var banner: CASBannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns on verbose SDK logs before the manager is built.
        CAS.settings.debugMode = true
        // Falls back to "demo" when the intent has no extra under EXTRA_MANAGER_ID;
        // ExampleLauncher fills it from a system property.
        val managerId = intent.getStringExtra(EXTRA_MANAGER_ID) ?: "demo"
        // The manager's own interstitial loads by itself and serves the app-return ads.
        manager = CAS.buildManager(this, managerId, AdType.Interstitial.toFlag())
        log("SDK ${CAS.getSDKVersion()} started for manager '${manager.getManagerID()}'")

        // All three screen-ad units use the same manager id as the manager.
        interstitial = CASInterstitial(this, managerId)
        rewarded = CASRewarded(this, managerId)
        appOpen = CASAppOpen(this, managerId)
        // The lambda runs from Callback.onAdLoaded, so each ad is shown the moment it loads, with
        // no ready check.
        interstitial.contentCallback = Callback { interstitial.show(this) }
        // The second lambda runs when the user earns the reward and only logs it.
        rewarded.contentCallback = Callback { rewarded.show(this) { log("Rewarded: reward earned") } }
        appOpen.contentCallback = Callback { appOpen.show(this) }
        // One listener serves every unit; the format label in the message tells them apart.
        val impressions = OnAdImpressionListener { log("${it.format.label} impression: ${it.describe()}") }
        interstitial.onImpressionListener = impressions
        rewarded.onImpressionListener = impressions
        appOpen.onImpressionListener = impressions
        // Only the interstitial is loaded here; every other format loads from a dismissal in
        // Callback.
        interstitial.load()

        // A native ad in a medium rectangle template, loaded once the app open ad is closed.
        nativeView = CASNativeView(this)
        // Full width, with a height that wraps the template.
        addContentView(nativeView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        nativeView.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        // NativeCallback receives the loaded ad and binds it to nativeView; loading waits until
        // the app open ad is dismissed.
        nativeLoader = CASNativeLoader(this, managerId, NativeCallback())
        nativeLoader.onImpressionListener = impressions

        // No load() call is made, because CASBannerView loads by itself once it is attached and
        // shown.
        banner = CASBannerView(this, managerId)
        banner.adListener = BannerListener()
        banner.onImpressionListener = impressions
        // Sits at the bottom centre of the content frame, above the native view added earlier.
        addContentView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    /** Logs each banner event. */
    private inner class BannerListener : AdViewListener {
        override fun onAdViewLoaded(view: CASBannerView) = log("Banner ${view.adSize} loaded")
        override fun onAdViewFailed(view: CASBannerView, error: AdError) = log("Banner failed: $error")
        override fun onAdViewClicked(view: CASBannerView) = log("Banner clicked")
        /**
         * The CPM is logged as reported, without converting it to revenue.
         */
        override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) = log("Banner presented: ${info.network}, CPM ${info.cpm}")
    }

    override fun onDestroy() {
        // Releases the native ad, if one was loaded, before the activity goes away.
        nativeAd?.destroy()
        super.onDestroy()
    }

    /** Logs each native ad event and shows the loaded ad. */
    private inner class NativeCallback : NativeAdContentCallback() {
        override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) {
            log("Native loaded from ${ad.sourceName}: ${nativeAd.headline}")
            // Keeps the ad so that onDestroy can destroy it.
            this@ExampleActivity.nativeAd = nativeAd
            nativeView.setNativeAd(nativeAd)
        }

        override fun onNativeAdFailedToLoad(error: AdError) = log("Native failed to load: $error")
        override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) = log("Native failed to show: $error")
        override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) = log("Native clicked")
    }

    /** Logs each event; shows the ad when loaded and starts the next format when dismissed. */
    private inner class Callback(private val show: () -> Unit) : ScreenAdContentCallback() {
        /**
         * log returns Unit; also runs show() after the load line is written.
         */
        override fun onAdLoaded(ad: AdContentInfo) = log("${ad.format.label} loaded from ${ad.sourceName}").also { show() }
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) = log("${format.label} failed to load: $error")
        override fun onAdShowed(ad: AdContentInfo) = log("${ad.format.label} shown")
        override fun onAdFailedToShow(format: AdFormat, error: AdError) = log("${format.label} failed to show: $error")
        override fun onAdClicked(ad: AdContentInfo) = log("${ad.format.label} clicked")
        /**
         * Each dismissal starts the next step, so a format that never loads or is never dismissed
         * stops the chain.
         */
        override fun onAdDismissed(ad: AdContentInfo) {
            log("${ad.format.label} dismissed")
            when (ad.format) {
                AdFormat.INTERSTITIAL -> rewarded.load()
                // Besides the content callback, this load also gets a LoadAdCallback, whose lines
                // carry the "AppOpen load callback" prefix.
                AdFormat.REWARDED -> appOpen.load(object : LoadAdCallback {
                    override fun onAdLoaded() = log("AppOpen load callback: loaded")
                    override fun onAdFailedToLoad(error: AdError) = log("AppOpen load callback: $error")
                })
                else -> {
                    enableAppReturnAds()
                    nativeLoader.load()
                }
            }
        }
    }

    private fun enableAppReturnAds() {
        manager.enableAppReturnAds(object : AdPaidCallback {
            override fun onShown(ad: AdStatusHandler) = log("App-return ad shown: ${ad.network}, CPM ${ad.cpm}")
            // The CPM is per thousand impressions, so dividing by 1000 gives one impression's
            // revenue; for example, CPM 2.5 logs 0.0025.
            override fun onAdRevenuePaid(ad: AdStatusHandler) = log("App-return ad revenue paid: ${ad.cpm / 1000}")
            override fun onShowFailed(message: String?) = log("App-return ad failed to show: $message")
            override fun onClicked() = log("App-return ad clicked")
            // Deliberately does nothing; only the other events are logged.
            override fun onComplete() = Unit
            override fun onClosed() = log("App-return ad closed")
        })
        log("App-return ads enabled")
    }

    /**
     * Here revenue is per impression, so multiplying by 1000 gives the CPM; for example, revenue
     * 0.002 prints CPM 2.0.
     */
    private fun AdContentInfo.describe() = "$sourceName unit $sourceUnitId ($unitLabel), revenue $revenue (CPM ${revenue * 1000})"

    private fun log(message: String) {
        // Every message goes to Logcat at info level under TAG; ExampleLauncher routes it to
        // standard output.
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "Example"
        /**
         * The intent key that onCreate reads and ExampleLauncher fills.
         */
        const val EXTRA_MANAGER_ID = "managerId"
    }
}
