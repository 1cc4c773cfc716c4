// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.interstitial): the request of a interstitial ad from a bid's markup.
package com.unity3d.ironsourceads.interstitial;

public final class InterstitialAdRequest {

    final String instanceId;

    private InterstitialAdRequest(String instanceId) {
        this.instanceId = instanceId;
    }

    public static final class Builder {
        private final String instanceId;

        /**
         * Drops adm, unlike the real request.
         */
        public Builder(String instanceId, String adm) {
            this.instanceId = instanceId;
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(instanceId);
        }
    }
}
