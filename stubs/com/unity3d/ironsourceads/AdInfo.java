// Stands in for IronSource's bidding API (com.unity3d.ironsourceads): the facts of an ad loaded from a bid: its id.
package com.unity3d.ironsourceads;

import java.util.concurrent.atomic.AtomicInteger;

public final class AdInfo {

    private static final AtomicInteger ads = new AtomicInteger();
    private final String adId;

    /** A new ad of the instance. */
    public AdInfo(String instanceId) {
        adId = instanceId + "-" + ads.incrementAndGet();
    }

    public String getAdId() {
        return adId;
    }
}
