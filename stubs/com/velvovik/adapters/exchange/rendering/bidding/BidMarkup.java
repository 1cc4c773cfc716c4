// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): a won bid's markup, as HTML or VAST
// XML, with its size in dp (0 by 0 when unknown).
package com.velvovik.adapters.exchange.rendering.bidding;

public class BidMarkup {
    public int width;
    public int height;
    private final String markup;
    private final boolean vast;

    public BidMarkup(String markup) {
        this.markup = markup == null ? "" : markup;
        vast = this.markup.contains("<VAST");
    }

    public String getMarkup() {
        return markup;
    }

    /** Whether the markup is VAST XML. */
    public boolean getVast() {
        return vast;
    }
}
