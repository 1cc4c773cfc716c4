// Stands in for Bigo's ads SDK (sg.bigo.ads.api): loads splash ads.
package sg.bigo.ads.api;

public final class SplashAdLoader {

    private final AdLoadListener listener;

    private SplashAdLoader(Builder builder) {
        listener = builder.listener;
    }

    public void loadAd(SplashAdRequest request) {
        AdServer.load(listener, request.slotId, request.bid,
                (creativeId, bid) -> new FullScreenAd(creativeId, bid,
                        request.appName != null ? request.appName : "Splash ad", request.appLogo));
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

        public SplashAdLoader build() {
            return new SplashAdLoader(this);
        }
    }
}
