// Stands in for LevelPlay (com.unity3d.mediation): the facts of a loaded ad (revenue per impression, in USD).
package com.unity3d.mediation;

public class LevelPlayAdInfo {

    private final String auctionId;
    private final String adNetwork;
    private final String instanceName;
    private final String instanceId;
    private final String creativeId;
    private final double revenue;
    private final String precision;

    public LevelPlayAdInfo(String auctionId, String adNetwork, String instanceName, String instanceId,
                           String creativeId, double revenue, String precision) {
        this.auctionId = auctionId;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.instanceId = instanceId;
        this.creativeId = creativeId;
        this.revenue = revenue;
        this.precision = precision;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getPrecision() {
        return precision;
    }
}
