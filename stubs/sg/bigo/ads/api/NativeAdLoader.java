// Stands in for Bigo's ads SDK (sg.bigo.ads.api): loads native ads.
package sg.bigo.ads.api;

public final class NativeAdLoader {

    private final AdLoadListener listener;

    private NativeAdLoader(Builder builder) {
        listener = builder.listener;
    }

    public void loadAd(NativeAdRequest request) {
        AdServer.load(listener, request.slotId, request.bid,
                (creativeId, bid) -> new NativeAdImpl(creativeId, bid));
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

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
