// Stands in for Bigo's ads SDK (sg.bigo.ads.api): loads rewarded video ads.
package sg.bigo.ads.api;

public final class RewardVideoAdLoader {

    private final AdLoadListener listener;

    private RewardVideoAdLoader(Builder builder) {
        listener = builder.listener;
    }

    public void loadAd(RewardVideoAdRequest request) {
        AdServer.load(listener, request.slotId, request.bid,
                (creativeId, bid) -> new FullScreenAd(creativeId, bid, "Rewarded video ad", 0));
    }

    public static final class Builder {

        private AdLoadListener listener;

        public Builder withAdLoadListener(AdLoadListener listener) {
            this.listener = listener;
            return this;
        }

        /** Extra data for the ad server; the stand-in does not read it. */
        public Builder withExt(String ext) {
            return this;
        }

        public RewardVideoAdLoader build() {
            return new RewardVideoAdLoader(this);
        }
    }
}
