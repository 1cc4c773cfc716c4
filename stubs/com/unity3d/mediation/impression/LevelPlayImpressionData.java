// Stands in for LevelPlay (com.unity3d.mediation.impression): the facts of a shown ad, from its ad info.
package com.unity3d.mediation.impression;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayImpressionData {

    private final LevelPlayAdInfo info;

    public LevelPlayImpressionData(LevelPlayAdInfo info) {
        this.info = info;
    }

    public String getAuctionId() {
        return info.getAuctionId();
    }

    public String getAdNetwork() {
        return info.getAdNetwork();
    }

    public String getCreativeId() {
        return info.getCreativeId();
    }

    public String getInstanceId() {
        return info.getInstanceId();
    }

    public Double getRevenue() {
        return info.getRevenue();
    }

    public String getPrecision() {
        return info.getPrecision();
    }
}
