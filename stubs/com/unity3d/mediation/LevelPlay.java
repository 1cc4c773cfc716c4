// Stands in for LevelPlay (com.unity3d.mediation): its init, the impression listeners, and static hooks for tests,
// among them the one LevelPlay's dashboard would set: a custom network listed by an ad unit. What the stand-in's ads
// share (the load and show errors, the full-screen dialog, the plain banner) is here too.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LevelPlay {

    private static volatile String appKey;
    private static IronSourceError nextLoadError;
    private static IronSourceError nextShowError;
    private static final Map<String, String[]> customNetworks = new ConcurrentHashMap<>();
    private static final List<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();

    private LevelPlay() {
    }

    /** Records the app key; LevelPlay and IronSource's demand-only API count as initialised from then on. */
    public static void init(Context context, String appKey, LevelPlayInitListener listener) {
        LevelPlay.appKey = appKey;
        // Always succeeds at once, even for a null key, which leaves isInitialized false; real
        // LevelPlay can call onInitFailed instead.
        listener.onInitSuccess();
    }

    public static boolean isInitialized() {
        return appKey != null;
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        if (!impressionListeners.contains(listener)) impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    /**
     * Test hook, as LevelPlay's dashboard: the ad unit lists a custom network whose adapter is the class
     * [adapterClassName], with the instance name [instanceName] (its floor).
     */
    public static void setCustomNetwork(String adUnitId, String adapterClassName, String instanceName) {
        customNetworks.put(adUnitId, new String[]{adapterClassName, instanceName});
    }

    /** Test hook: the next load (of any ad) fails with this error. */
    public static synchronized void failNextLoad(IronSourceError error) {
        nextLoadError = error;
    }

    /** Test hook: the next show fails with this error. */
    public static synchronized void failNextShow(IronSourceError error) {
        nextShowError = error;
    }

    /** Test hook: back to the state before init, with no pending failures, custom networks or listeners. */
    public static synchronized void reset() {
        appKey = null;
        nextLoadError = null;
        nextShowError = null;
        customNetworks.clear();
        impressionListeners.clear();
    }

    static String[] customNetwork(String adUnitId) {
        return customNetworks.get(adUnitId);
    }

    static void reportImpression(LevelPlayAdInfo info) {
        LevelPlayImpressionData data = new LevelPlayImpressionData(info);
        for (LevelPlayImpressionDataListener listener : impressionListeners) listener.onImpressionSuccess(data);
    }

    /** For the stand-in's ads: the failure of the load that starts now, if any. */
    public static synchronized IronSourceError takeLoadError() {
        IronSourceError error = nextLoadError;
        nextLoadError = null;
        if (error == null && appKey == null) error = new IronSourceError(508, "LevelPlay is not initialized");
        return error;
    }

    /** For the stand-in's ads: the failure of the show that starts now, if any. */
    public static synchronized IronSourceError takeShowError() {
        IronSourceError error = nextShowError;
        nextShowError = null;
        return error;
    }

    /** For the stand-in's ads: runs on the main thread. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** For the stand-in's banners: a plain text ad in [view]; [onShown] once it is on screen, [onClick] on a tap. */
    public static void fillBanner(ViewGroup view, Runnable onShown, Runnable onClick) {
        TextView ad = new TextView(view.getContext());
        ad.setText("Banner ad");
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> onClick.run());
        view.removeAllViews();
        view.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (view.isAttachedToWindow()) {
            onShown.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                onShown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
