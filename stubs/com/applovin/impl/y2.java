// Stands in for AppLovin MAX's internals (com.applovin.impl.y2): a MAX ad, naming the network that filled it and
// that network's adapter class.
package com.applovin.impl;

import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.List;

public class y2 implements MaxAd {

    private final String adUnitId;
    private final String networkName;
    private final String networkPlacement;
    private final String adapterClassName;
    private final double revenue;
    private final String revenuePrecision;
    private final List<String> waterfall;

    public y2(String adUnitId, String networkName, String networkPlacement, String adapterClassName,
              double revenue, String revenuePrecision, List<String> waterfall) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.adapterClassName = adapterClassName;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.waterfall = waterfall;
    }

    /** The ad view; full-screen and native ads have none. */
    public View y() {
        return null;
    }

    /** The class name of the adapter that loaded the ad. */
    public String b() {
        return adapterClassName;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public MaxNativeAd getNativeAd() {
        return null;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getNetworkPlacement() {
        return networkPlacement;
    }

    @Override
    public String getCreativeId() {
        // Built from the network name here; MAX reports the network's own creative id.
        return networkName != null ? networkName + "-creative" : null;
    }

    @Override
    public Object getWaterfall() {
        // Gives a list of network names here; MAX returns a MaxAdWaterfallInfo.
        return waterfall;
    }
}
