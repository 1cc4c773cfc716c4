// Stands in for IronSource's SDK (com.ironsource.mediationsdk): the demand-only API. Each instance id loads a plain ad
// (answered on the main thread); interstitials and rewarded videos show as a full-screen dialog in the activity of
// ContextProvider, banners in their layout.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.environment.ContextProvider;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.LevelPlay;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.velvovik.stubs.AdDialog;

public final class IronSource {

    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewarded = ConcurrentHashMap.newKeySet();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new ConcurrentHashMap<>();

    private IronSource() {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, error);
            } else {
                readyInterstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        IronSourceError error = LevelPlay.takeLoadError();
        LevelPlay.post(() -> {
            if (error != null) {
                rewardedListener.onRewardedVideoAdLoadFailed(instanceId, error);
            } else {
                readyRewarded.add(instanceId);
                rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    /**
     * This stub shows even when no ad of this instance is ready, since the ready set is never
     * checked, unlike the SDK, which reports a show failure for an instance with no loaded ad.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        readyInterstitials.remove(instanceId);
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        IronSourceError error = LevelPlay.takeShowError();
        if (error != null) {
            listener.onInterstitialAdShowFailed(instanceId, error);
            return;
        }
        AdDialog.show(ContextProvider.getInstance().getCurrentActiveActivity(), "Interstitial ad",
                () -> listener.onInterstitialAdClicked(instanceId), () -> listener.onInterstitialAdClosed(instanceId));
        listener.onInterstitialAdOpened(instanceId);
    }

    /** The reward is given when the video is closed. */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        // As with interstitials, a show goes ahead here without any loaded ad, where the SDK would
        // report a show failure.
        readyRewarded.remove(instanceId);
        ISDemandOnlyRewardedVideoListener listener = rewardedListener;
        IronSourceError error = LevelPlay.takeShowError();
        if (error != null) {
            listener.onRewardedVideoAdShowFailed(instanceId, error);
            return;
        }
        AdDialog.show(ContextProvider.getInstance().getCurrentActiveActivity(), "Rewarded ad",
                () -> listener.onRewardedVideoAdClicked(instanceId), () -> {
                    listener.onRewardedVideoAdRewarded(instanceId);
                    listener.onRewardedVideoAdClosed(instanceId);
                });
        listener.onRewardedVideoAdOpened(instanceId);
    }

    /**
     * The size is ignored in this stub, unlike the SDK, which builds the layout for the size
     * asked.
     */
    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        banners.put(instanceId, layout);
        layout.load(instanceId, LevelPlay.takeLoadError());
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) layout.destroy();
    }
}
