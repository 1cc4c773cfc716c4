// Stands in for AppLovin's SDK (com.applovin.sdk): the SDK instance with its init, exchange ad service and core,
// the activity plain ads show in, plus static hooks for tests (the ads' revenue, precision and network, the
// network list of a MAX ad unit, failed loads and shows).
package com.applovin.sdk;

import android.app.Activity;
import android.content.Context;

import com.applovin.impl.mediation.MaxAdapterParametersImpl;
import com.applovin.impl.sdk.k;
import com.velvovik.stubs.ResumedActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    private static AppLovinSdk instance;
    private static volatile ResumedActivity activity;
    private static int nextLoadError;
    private static boolean nextShowFails;
    private static double revenue = 0.001;
    private static String revenuePrecision = "exact";
    private static String networkName = "AppLovin";
    private static String networkPlacement = "";
    private static final Map<String, List<MaxAdapterParametersImpl>> adUnitNetworks = new ConcurrentHashMap<>();

    private final AppLovinAdService adService = new AppLovinAdService();
    private final k core = new k();
    private volatile String sdkKey;

    private AppLovinSdk() {
    }

    /**
     * The SDK instance. Plain ads show in the activity given here or the last one resumed since.
     */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
            activity = new ResumedActivity(context);
        } else {
            activity.offer(context);
        }
        return instance;
    }

    /** Records the SDK key; the SDK counts as initialised from then on. */
    public void initialize(String sdkKey, SdkInitializationListener listener) {
        this.sdkKey = sdkKey;
        // The listener runs before initialize returns; the SDK calls it only once its own init has
        // finished.
        if (listener != null) listener.onSdkInitialized();
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    /** The core SDK. */
    public k a() {
        return core;
    }

    /** Test hook: the next load (exchange or MAX's own ad) fails with this code; 204 is no fill. */
    public static synchronized void failNextLoad(int code) {
        nextLoadError = code;
    }

    /** Test hook: the next MAX show fails. */
    public static synchronized void failNextShow() {
        nextShowFails = true;
    }

    /** Test hook: the revenue (per impression) and its precision of the MAX ads. */
    public static synchronized void setAdRevenue(double value, String precision) {
        revenue = value;
        revenuePrecision = precision;
    }

    /** Test hook: the network and placement MAX's own ads come from ("AppLovin" by default). */
    public static synchronized void setAdNetwork(String name, String placement) {
        networkName = name;
        networkPlacement = placement;
    }

    /** Test hook: the networks a MAX ad unit loads in order, in place of MAX's own ad. */
    public static void setAdUnitNetworks(String adUnitId, MaxAdapterParametersImpl... networks) {
        adUnitNetworks.put(adUnitId, Arrays.asList(networks));
    }

    /** Test hook: back to the state before init, with no pending failures and the default ads. */
    public static synchronized void reset() {
        instance = null;
        activity = null;
        nextLoadError = 0;
        nextShowFails = false;
        revenue = 0.001;
        revenuePrecision = "exact";
        networkName = "AppLovin";
        networkPlacement = "";
        adUnitNetworks.clear();
    }

    /** The activity plain ads show in; used by the stand-in's ads. */
    public static Activity getActivity() {
        ResumedActivity activity = AppLovinSdk.activity;
        return activity == null ? null : activity.get();
    }

    /** The pending load failure code, or 0; used by the stand-in's ads. */
    public static synchronized int takeLoadError() {
        int code = nextLoadError;
        nextLoadError = 0;
        return code;
    }

    /** Whether a show failure is pending; used by the stand-in's ads. */
    public static synchronized boolean takeShowFailure() {
        boolean fails = nextShowFails;
        nextShowFails = false;
        return fails;
    }

    public static synchronized double getRevenue() {
        return revenue;
    }

    public static synchronized String getRevenuePrecision() {
        return revenuePrecision;
    }

    public static synchronized String getNetworkName() {
        return networkName;
    }

    public static synchronized String getNetworkPlacement() {
        return networkPlacement;
    }

    /** The networks of the MAX ad unit, empty when MAX serves its own ad. */
    public static List<MaxAdapterParametersImpl> getAdUnitNetworks(String adUnitId) {
        List<MaxAdapterParametersImpl> list = adUnitNetworks.get(adUnitId);
        return list != null ? list : Collections.emptyList();
    }
}
