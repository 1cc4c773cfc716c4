// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): the request of one spot id.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {

    private final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }
}
