// Stands in for Bigo's ads SDK (sg.bigo.ads.api): what every stand-in ad shares (bid, creative, lifetime).
package sg.bigo.ads.api;

import android.os.SystemClock;

abstract class BaseAd implements Ad {

    /** A loaded ad may be shown for one hour. */
    static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final String creativeId;
    private final AdBid bid;
    private final long loadedAt = SystemClock.elapsedRealtime();
    AdInteractionListener listener;

    BaseAd(String creativeId, AdBid bid) {
        this.creativeId = creativeId;
        this.bid = bid;
    }

    @Override
    public AdBid getBid() {
        return bid;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt >= LIFETIME_MS;
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
