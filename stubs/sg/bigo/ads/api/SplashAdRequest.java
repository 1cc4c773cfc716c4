// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a request for a splash ad.
package sg.bigo.ads.api;

public final class SplashAdRequest {

    final String slotId;
    final String bid;
    final int appLogo;
    final String appName;

    private SplashAdRequest(Builder builder) {
        slotId = builder.slotId;
        bid = builder.bid;
        appLogo = builder.appLogo;
        appName = builder.appName;
    }

    public static final class Builder {

        private String slotId;
        private String bid;
        private int appLogo;
        private String appName;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        /** The bid payload of a bidding load. */
        public Builder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        /** Drawable resource id of the app logo shown on the splash, or 0. */
        public Builder withAppLogo(int appLogo) {
            this.appLogo = appLogo;
            return this;
        }

        public Builder withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public SplashAdRequest build() {
            return new SplashAdRequest(this);
        }
    }
}
