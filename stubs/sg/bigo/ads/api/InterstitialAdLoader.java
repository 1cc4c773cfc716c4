// Stands in for Bigo's ads SDK (sg.bigo.ads.api): loads interstitial ads.
package sg.bigo.ads.api;

public final class InterstitialAdLoader {

    private final AdLoadListener listener;

    private InterstitialAdLoader(Builder builder) {
        listener = builder.listener;
    }

    public void loadAd(InterstitialAdRequest request) {
        AdServer.load(listener, request.slotId, request.bid,
                (creativeId, bid) -> new FullScreenAd(creativeId, bid, "Interstitial ad", 0));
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

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(this);
        }
    }
}
