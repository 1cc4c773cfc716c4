// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a request for a banner ad.
package sg.bigo.ads.api;

public final class BannerAdRequest {

    final String slotId;
    final String bid;
    final AdSize[] adSizes;

    private BannerAdRequest(Builder builder) {
        slotId = builder.slotId;
        bid = builder.bid;
        adSizes = builder.adSizes;
    }

    public static final class Builder {

        private String slotId;
        private String bid;
        private AdSize[] adSizes = {AdSize.BANNER};

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        /** The bid payload of a bidding load. */
        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public Builder withAdSizes(AdSize... adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(this);
        }
    }
}
