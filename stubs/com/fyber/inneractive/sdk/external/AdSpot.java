// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): a spot that fills every request with a plain ad, answered on the main thread.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class AdSpot implements InneractiveAdSpot {

    private static final AtomicInteger creatives = new AtomicInteger();

    private final List<UnitController> controllers = new ArrayList<>();
    private RequestListener listener;
    private UnitController selected;
    private boolean ready;
    private boolean destroyed;
    String creativeId;

    @Override
    public void addUnitController(InneractiveUnitController controller) {
        UnitController unit = (UnitController) controller;
        unit.spot = this;
        controllers.add(unit);
    }

    @Override
    public void setRequestListener(RequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String markup) {
        // The markup is ignored in this stub, which fills with a plain ad whose creative id starts
        // with "bid"; the real SDK loads the ad that the bid payload describes.
        load("bid");
    }

    @Override
    public void requestAd(InneractiveAdRequest request) {
        load(request.getSpotId());
    }

    private void load(String spotId) {
        // In this stub a request fails only through the test hook or before init; the real SDK can
        // also fail on network errors or no fill.
        InneractiveErrorCode error = InneractiveAdManager.isInitialized()
                ? InneractiveAdManager.takeLoadError()
                : InneractiveErrorCode.SDK_NOT_INITIALIZED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) return;
            if (error != null) {
                listener.onInneractiveFailedAdRequest(this, error);
                return;
            }
            creativeId = spotId + "-" + creatives.incrementAndGet();
            selected = controllers.isEmpty() ? null : controllers.get(0);
            ready = true;
            listener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    @Override
    public InneractiveUnitController getSelectedUnitController() {
        return selected;
    }

    @Override
    public boolean isReady() {
        return ready && !destroyed;
    }

    /** A full-screen ad shows once. */
    void consume() {
        ready = false;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        for (UnitController controller : controllers) controller.destroy();
    }
}
