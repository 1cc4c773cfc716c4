// Stands in for AppLovin MAX's internals (com.applovin.impl.mediation.ads.MaxFullscreenAdImpl): a full-screen MAX
// ad, playing MAX's host part. A load goes through the ad unit's network list in order (each listed adapter created
// by class name, initialised and loaded through) or, without a list, fills with MAX's own plain ad; it delivers a
// MaxAd naming the network that filled, on the main thread. A show goes through that adapter, or shows MAX's own ad
// as a full-screen dialog with a Close button in the activity given or last resumed.
package com.applovin.impl.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.impl.mediation.MaxAdapterParametersImpl;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.impl.mediation.MaxRewardImpl;
import com.velvovik.stubs.AdDialog;
import com.applovin.impl.sdk.k;
import com.applovin.impl.y2;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;

public class MaxFullscreenAdImpl implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener {

    /** The ad that owns this one. */
    public interface a {
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Context context;
    private final List<String> waterfall = new ArrayList<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private List<MaxAdapterParametersImpl> networks;
    private MaxAdapterParametersImpl network;
    private MaxAdapter adapter;
    private y2 ad;

    public MaxFullscreenAdImpl(String adUnitId, MaxAdFormat format, a owner, String label, k sdk, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /** The stand-in reads no extra parameter. */
    public void setExtraParameter(String key, String value) {
    }

    public void loadAd() {
        main.post(() -> {
            waterfall.clear();
            networks = new ArrayList<>(AppLovinSdk.getAdUnitNetworks(adUnitId));
            if (networks.isEmpty()) loadOwnAd();
            else loadNextNetwork();
        });
    }

    private void loadOwnAd() {
        int code = AppLovinSdk.takeLoadError();
        String name = AppLovinSdk.getNetworkName();
        waterfall.add(name);
        if (code != 0) {
            failLoad(code);
            return;
        }
        adapter = null;
        onLoaded(name, AppLovinSdk.getNetworkPlacement(), "com.applovin.mediation.adapters." + name + "MediationAdapter");
    }

    private void loadNextNetwork() {
        if (networks.isEmpty()) {
            failLoad(204);
            return;
        }
        network = networks.remove(0);
        String name = network.getServerParameters().getString("network_name", network.getAdapterClassName());
        waterfall.add(name);
        try {
            adapter = (MaxAdapter) Class.forName(network.getAdapterClassName()).getDeclaredConstructor().newInstance();
            adapter.initialize(context);
            if (format == MaxAdFormat.REWARDED) {
                ((MaxRewardedAdapter) adapter).loadRewardedAd(network, AppLovinSdk.getActivity(), this);
            } else {
                ((MaxInterstitialAdapter) adapter).loadInterstitialAd(network, AppLovinSdk.getActivity(), this);
            }
        } catch (Throwable e) {
            Log.w("AppLovinSdk", "Adapter " + network.getAdapterClassName() + " failed", e);
            loadNextNetwork();
        }
    }

    private void failLoad(int code) {
        listener.onAdLoadFailed(new y2(adUnitId, null, null, null, 0, "", new ArrayList<>(waterfall)),
                new MaxErrorImpl(code, code == 204 ? "No Fill" : "Load failed"));
    }

    private void onLoaded(String name, String placement, String adapterClassName) {
        ad = new y2(adUnitId, name, placement, adapterClassName, AppLovinSdk.getRevenue(),
                AppLovinSdk.getRevenuePrecision(), new ArrayList<>(waterfall));
        listener.onAdLoaded(ad);
    }

    public void showAd(String placement, String customData, Activity activity) {
        if (activity == null) activity = AppLovinSdk.getActivity();
        if (ad == null || activity == null || AppLovinSdk.takeShowFailure()) {
            listener.onAdDisplayFailed(ad, MaxAdapterError.AD_DISPLAY_FAILED);
        } else if (adapter instanceof MaxRewardedAdapter && format == MaxAdFormat.REWARDED) {
            ((MaxRewardedAdapter) adapter).showRewardedAd(network, activity, this);
        } else if (adapter != null) {
            ((MaxInterstitialAdapter) adapter).showInterstitialAd(network, activity, this);
        } else {
            y2 shown = ad;
            AdDialog.show(activity, "AppLovin ad", () -> listener.onAdClicked(shown), () -> {
                if (listener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) listener).onUserRewarded(shown, MaxRewardImpl.createDefault());
                }
                listener.onAdHidden(shown);
            });
            onDisplayed();
        }
    }

    private void onDisplayed() {
        listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    public void destroy() {
        ad = null;
        adapter = null;
    }

    // The listed adapter's events. Loads may answer on any thread; MAX answers on the main thread.

    private void onAdapterLoaded() {
        main.post(() -> onLoaded(waterfall.get(waterfall.size() - 1), network.getThirdPartyAdPlacementId(),
                network.getAdapterClassName()));
    }

    @Override
    public void onInterstitialAdLoaded(Bundle extraInfo) {
        onAdapterLoaded();
    }

    @Override
    public void onRewardedAdLoaded(Bundle extraInfo) {
        onAdapterLoaded();
    }

    @Override
    public void onInterstitialAdLoadFailed(MaxAdapterError error) {
        main.post(this::loadNextNetwork);
    }

    @Override
    public void onRewardedAdLoadFailed(MaxAdapterError error) {
        main.post(this::loadNextNetwork);
    }

    @Override
    public void onInterstitialAdDisplayed() {
        onDisplayed();
    }

    @Override
    public void onRewardedAdDisplayed() {
        onDisplayed();
    }

    @Override
    public void onInterstitialAdClicked() {
        listener.onAdClicked(ad);
    }

    @Override
    public void onRewardedAdClicked() {
        listener.onAdClicked(ad);
    }

    @Override
    public void onInterstitialAdHidden() {
        listener.onAdHidden(ad);
    }

    @Override
    public void onRewardedAdHidden() {
        listener.onAdHidden(ad);
    }

    @Override
    public void onInterstitialAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) {
        listener.onAdDisplayFailed(ad, error);
    }

    @Override
    public void onRewardedAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) {
        listener.onAdDisplayFailed(ad, error);
    }

    @Override
    public void onUserRewarded(MaxReward reward) {
        ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
    }
}
