// Stands in for Bigo's ads SDK (sg.bigo.ads.api): the base of every loaded ad.
package sg.bigo.ads.api;

public interface Ad {

    /** The bid of a bidding load, or null. */
    AdBid getBid();

    String getCreativeId();

    boolean isExpired();

    void destroy();
}
