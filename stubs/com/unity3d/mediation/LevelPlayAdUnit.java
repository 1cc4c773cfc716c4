// Stands in for LevelPlay (com.unity3d.mediation): what its interstitial, rewarded and banner ads share. Loading a unit
// that lists a custom network creates that network's adapter by class name and loads and shows through it, passing
// on the adapter's events; any other unit is filled with a plain ad, priced at the bid floor (else 1.0 USD CPM).
package com.unity3d.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.ironsource.mediationsdk.adunit.adapter.CustomNetworkAdapter;
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import com.velvovik.stubs.AdDialog;

public abstract class LevelPlayAdUnit implements AdapterAdListener {

    private static final AtomicInteger auctions = new AtomicInteger();

    private final String adUnitId;
    private final String format;
    private final double bidFloor;
    private CustomNetworkAdapter custom;
    private AdData data;
    protected LevelPlayAdInfo info;
    protected LevelPlayInterstitialAdListener listener;

    protected LevelPlayAdUnit(String adUnitId, String format, double bidFloor) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.bidFloor = bidFloor;
    }

    public void load() {
        String auctionId = "auction-" + auctions.incrementAndGet();
        String[] network = LevelPlay.customNetwork(adUnitId);
        if (network != null) {
            try {
                custom = (CustomNetworkAdapter) Class.forName(network[0]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Custom network adapter: " + network[0], e);
            }
            info = new LevelPlayAdInfo(auctionId, "cas.ai", network[1], network[1], null, 0.0, null);
            data = new AdData(Map.of("instanceName", network[1]), Map.of("adUnitId", adUnitId, "adUnit", format));
            custom.loadAd(data, this);
            return;
        }
        // Only this path applies the init check and any pending failNextLoad error; a unit with a
        // listed custom network loads through its adapter above without either, unlike real
        // LevelPlay, which fails loads before init.
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) {
                loadFailed(new LevelPlayAdError(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            // The revenue is fixed here, not taken from an auction as in real LevelPlay: it is the
            // bid floor, or 1.0 when the floor is zero or less, read as a CPM and divided by 1000
            // per impression, so a floor of 2.5 reports 0.0025.
            double price = bidFloor > 0 ? bidFloor : 1.0;
            info = new LevelPlayAdInfo(auctionId, "ironSource", adUnitId, adUnitId, auctionId, price / 1000, "BID");
            loaded();
        });
    }

    protected void show(Activity activity, String text) {
        IronSourceError error = LevelPlay.takeShowError();
        if (error != null) {
            displayFailed(new LevelPlayAdError(error.getErrorCode(), error.getErrorMessage()));
        } else if (custom != null) {
            custom.showAd(data, this);
        } else {
            AdDialog.show(activity, text, this::clicked, () -> {
                rewarded();
                closed();
            });
            displayed();
            impression();
        }
    }

    // The events of the ad, to its listener.

    protected void loaded() {
        if (listener != null) listener.onAdLoaded(info);
    }

    protected void viewLoaded(View view) {
        loaded();
    }

    protected void loadFailed(LevelPlayAdError error) {
        if (listener != null) listener.onAdLoadFailed(error);
    }

    protected void displayed() {
        if (listener != null) listener.onAdDisplayed(info);
    }

    protected void impression() {
        LevelPlay.reportImpression(info);
    }

    protected void displayFailed(LevelPlayAdError error) {
        if (listener != null) listener.onAdDisplayFailed(error, info);
    }

    protected void clicked() {
        if (listener != null) listener.onAdClicked(info);
    }

    protected void rewarded() {
        if (listener instanceof LevelPlayRewardedAdListener) {
            ((LevelPlayRewardedAdListener) listener).onAdRewarded(new LevelPlayReward(), info);
        }
    }

    protected void closed() {
        if (listener != null) listener.onAdClosed(info);
    }

    // The custom network adapter's events: logged, then passed on on the main thread.

    private void fromCustomNetwork(String event, Runnable task) {
        Log.d("LevelPlay", adUnitId + ": custom network ad " + event);
        LevelPlay.post(task);
    }

    @Override
    public void onAdLoadSuccess() {
        fromCustomNetwork("loaded", this::loaded);
    }

    @Override
    public void onAdViewLoadSuccess(View view) {
        fromCustomNetwork("loaded", () -> viewLoaded(view));
    }

    @Override
    public void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage) {
        fromCustomNetwork("load failed: " + errorMessage, () -> loadFailed(new LevelPlayAdError(errorCode, errorMessage)));
    }

    @Override
    public void onAdOpened() {
        fromCustomNetwork("opened", this::displayed);
    }

    @Override
    public void onAdShowSuccess() {
        fromCustomNetwork("impression", this::impression);
    }

    @Override
    public void onAdShowFailed(int errorCode, String errorMessage) {
        fromCustomNetwork("show failed: " + errorMessage, () -> displayFailed(new LevelPlayAdError(errorCode, errorMessage)));
    }

    @Override
    public void onAdClicked() {
        fromCustomNetwork("clicked", this::clicked);
    }

    @Override
    public void onAdRewarded() {
        fromCustomNetwork("rewarded", this::rewarded);
    }

    @Override
    public void onAdClosed() {
        fromCustomNetwork("closed", this::closed);
    }
}
