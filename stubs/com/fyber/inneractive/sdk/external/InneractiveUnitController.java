// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): shows the ad loaded into a spot.
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {

    /** Why a loaded ad could not be shown. */
    class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }
}
