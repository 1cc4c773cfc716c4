// Stands in for Meta's Audience Network SDK (com.facebook.ads): the options of one load, built in place.
package com.facebook.ads;

public class LoadAdConfig<L extends AdListener> {

    L listener;
    String bid;

    LoadAdConfig() {
    }

    public LoadAdConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    /** The bid payload the ad is served from; the stand-in serves its plain ad with or without one. */
    public LoadAdConfig<L> withBid(String bid) {
        this.bid = bid;
        return this;
    }

    public LoadAdConfig<L> build() {
        return this;
    }
}
