// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): one place an ad loads into; its unit controller shows it.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {

    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    void addUnitController(InneractiveUnitController controller);

    void setRequestListener(RequestListener listener);

    /** Loads the ad of a bid payload. */
    void loadAd(String markup);

    void requestAd(InneractiveAdRequest request);

    /** The controller that shows the loaded ad, or null before a load. */
    InneractiveUnitController getSelectedUnitController();

    boolean isReady();

    void destroy();
}
