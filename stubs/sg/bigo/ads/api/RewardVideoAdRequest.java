// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a request for a rewarded video ad.
package sg.bigo.ads.api;

public final class RewardVideoAdRequest {

    final String slotId;
    final String bid;

    private RewardVideoAdRequest(Builder builder) {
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

        public RewardVideoAdRequest build() {
            return new RewardVideoAdRequest(this);
        }
    }
}
