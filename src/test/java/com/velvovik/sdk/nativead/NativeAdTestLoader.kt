package com.velvovik.sdk.nativead

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.screen.ScreenAdTestSdk
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A native loader of the SDK under test whose callback records into [ScreenAdTestSdk.events] and
 * keeps the loaded ads in [ads].
 */
class NativeAdTestLoader(private val sdk: ScreenAdTestSdk) : NativeAdContentCallback() {

    /**
     * A copy-on-write list, so it can be read in runUntil while callbacks add to it.
     */
    val ads = CopyOnWriteArrayList<NativeAdContent>()
    /**
     * The loader reports to this callback, so each loaded ad ends up in ads and adds an event.
     */
    val loader = CASNativeLoader(sdk.activity, sdk.managerId, this).also {
        it.onImpressionListener = sdk.impressions
    }

    /** Loads [count] ads and waits until they arrive. */
    fun loadAds(count: Int): List<NativeAdContent> {
        // A single call asks for count ads; they can arrive in several callbacks, hence the wait.
        loader.load(count)
        sdk.runUntil { ads.size >= count }
        // toList returns a copy, so ads that arrive later do not change the returned list.
        return ads.toList()
    }

    override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) {
        ads += nativeAd
        sdk.events += "loaded ${ad.sourceUnitId}"
    }

    override fun onNativeAdFailedToLoad(error: AdError) {
        sdk.events += "load failed ${error.code}"
    }

    override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {
        sdk.events += "show failed ${error.code}"
    }

    override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {
        sdk.events += "clicked"
    }
}

/**
 * Shows [ad] in the app's own views on the Activity's screen: icon, headline, media and call to
 * action in a row, of which the [clickable] one is also a clickable view.
 */
fun ScreenAdTestSdk.showInOwnViews(ad: NativeAdContent, clickable: CASNativeView.() -> View): CASNativeView {
    val view = CASNativeView(activity)
    val layout = LinearLayout(activity)
    view.iconView = ImageView(activity)
    view.headlineView = TextView(activity)
    view.mediaView = CASMediaView(activity)
    view.callToActionView = TextView(activity)
    listOf(view.iconView, view.headlineView, view.mediaView, view.callToActionView).forEach(layout::addView)
    view.addView(layout)
    // clickable runs after the asset views are set, so it can return any of them.
    view.clickableViews.add(view.clickable())
    // The ad is set after the asset views are added, so it binds to them.
    view.setNativeAd(ad)
    activity.setContentView(view)
    return view
}
