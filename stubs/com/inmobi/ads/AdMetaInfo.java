// Stands in for InMobi's ads SDK (com.inmobi.ads): price and creative of a fetched ad.
package com.inmobi.ads;

public class AdMetaInfo {

    private final double bid;
    private final String creativeId;

    AdMetaInfo(double bid, String creativeId) {
        this.bid = bid;
        this.creativeId = creativeId;
    }

    /** USD per thousand impressions; 0 when the ad came with no price. */
    public double getBid() {
        return bid;
    }

    public String getCreativeID() {
        return creativeId;
    }
}
