package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.applovin.impl.mediation.MaxAdapterParametersImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.sdk.AppLovinSdk

/**
 * The example's AppLovin MAX part (manager id "max"): the MAX ad units of the Core AppLovin units
 * list this SDK's bridge, so MAX loads the SDK's own Bigo waterfall through it. For banners, which
 * have no MAX demand class here, it plays MAX's host part itself.
 */
object MaxHostExample {

    /**
     * The bridge is found by this class name both in the MAX unit lines and in loadBanner.
     */
    private const val BRIDGE = "com.applovin.mediation.adapters.CASBridgeMediationAdapter"

    /** Lists the bridge in the MAX ad units, with the floor as placement id. */
    fun listBridge() {
        AppLovinSdk.setAdUnitNetworks("max-inter", bridgeLine("max-inter", "1.0"))
        AppLovinSdk.setAdUnitNetworks("max-reward", bridgeLine("max-reward", "5,5"))
    }

    /**
     * One MAX unit line for the bridge: the ad unit id, the network name "CAS.AI", and the floor
     * in the placement id position.
     */
    private fun bridgeLine(adUnitId: String, floor: String) =
        MaxAdapterParametersImpl(BRIDGE, adUnitId, Bundle().apply { putString("network_name", "CAS.AI") }, floor)

    /**
     * MAX's part for a banner: creates the bridge by class name, initialises it, loads an ad view
     * and prints the callbacks; the loaded view goes on screen.
     */
    fun loadBanner(activity: Activity) {
        // Needs a no-argument constructor. The cast fails if the class does not implement
        // MaxAdViewAdapter.
        val adapter = Class.forName(BRIDGE).getDeclaredConstructor().newInstance() as MaxAdViewAdapter
        // The adapter is initialised before the load request.
        adapter.initialize(activity)
        adapter.loadAdViewAd(bridgeLine("max-banner", "1.0"), MaxAdFormat.BANNER, activity, object : MaxAdViewAdapterListener {
            override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle) {
                println("MAX host: banner loaded, ${extraInfo.getInt("ad_width")}x${extraInfo.getInt("ad_height")}")
                // The loaded view goes over the content at its own size, beside the SDK's banner.
                activity.addContentView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            override fun onAdViewAdLoadFailed(error: MaxAdapterError) = println("MAX host: banner failed: ${error.code} ${error.message}")
            override fun onAdViewAdDisplayed() = println("MAX host: banner displayed")
            override fun onAdViewAdClicked() = println("MAX host: banner clicked")
            override fun onAdViewAdDisplayFailed(error: MaxAdapterError, extraInfo: Bundle?) = println("MAX host: banner display failed: ${error.message}")
        })
    }
}
