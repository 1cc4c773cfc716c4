// Stands in for Bigo's ads SDK (sg.bigo.ads.api): loads banner ads.
package sg.bigo.ads.api;

public final class BannerAdLoader {

    private final AdLoadListener listener;

    private BannerAdLoader(Builder builder) {
        listener = builder.listener;
    }

    public void loadAd(BannerAdRequest request) {
        AdServer.load(listener, request.slotId, request.bid,
                (creativeId, bid) -> new BannerAdImpl(creativeId, bid, request.adSizes[0]));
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

        public BannerAdLoader build() {
            return new BannerAdLoader(this);
        }
    }
}
