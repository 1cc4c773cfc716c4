// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a request for an interstitial ad.
package sg.bigo.ads.api;

public final class InterstitialAdRequest {

    final String slotId;
    final String bid;

    private InterstitialAdRequest(Builder builder) {
        slotId = builder.slotId;
        bid = builder.bid;
    }

    public static final class Builder {

        private String slotId;
        private String bid;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        /** The bid payload of a bidding load. */
        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
