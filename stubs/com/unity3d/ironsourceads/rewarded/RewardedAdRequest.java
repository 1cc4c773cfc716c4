// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.rewarded): the request of a rewarded ad from a bid's markup.
package com.unity3d.ironsourceads.rewarded;

public final class RewardedAdRequest {

    final String instanceId;

    private RewardedAdRequest(String instanceId) {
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

        public RewardedAdRequest build() {
            return new RewardedAdRequest(instanceId);
        }
    }
}
