// Stands in for Google Mobile Ads (com.google.android.gms.ads): its mediation, the host's part (stand-in internal): a load of an ad unit with a mediation group creates the listed adapter by class name, initialises it and calls its load with the group's server parameters and the request's network extras for its class; the ad its callback gives fills the load, otherwise Google's own plain ad does, or, own ads off, the load fails with the adapter's error. A unit without a group gets Google's own ad. The mediated ad's events are relayed to the ad's listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediationHost {

    public static final int BANNER = 0;
    public static final int INTERSTITIAL = 1;
    public static final int REWARDED = 2;
    public static final int APP_OPEN = 3;
    public static final int NATIVE = 4;

    /** Fills one load: with the mediated ad (null for Google's own ad), returning the callback of its events. */
    public interface Fill {
        Object fill(Object mediatedAd, ResponseInfo info);

        void fail(LoadAdError error);
    }

    static final class Group {
        final String adapterClassName;
        final Bundle serverParameters;
        final boolean ownAdsFollow;

        Group(String adapterClassName, Bundle serverParameters, boolean ownAdsFollow) {
            this.adapterClassName = adapterClassName;
            this.serverParameters = serverParameters;
            this.ownAdsFollow = ownAdsFollow;
        }
    }

    static final Map<String, Group> groups = new ConcurrentHashMap<>();
    private static final AtomicInteger responses = new AtomicInteger();

    private MediationHost() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void load(Context context, String adUnitId, AdRequest request, int format,
                            NativeAdOptions options, Fill fill) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Group group = groups.get(adUnitId);
            if (group == null) {
                fill.fill(null, new ResponseInfo(nextResponseId(), null, null));
                return;
            }
            Adapter adapter;
            try {
                adapter = (Adapter) Class.forName(group.adapterClassName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            Bundle extras = request.getNetworkExtrasBundle(adapter.getClass());
            Bundle mediationExtras = extras != null ? extras : new Bundle();
            Bundle server = group.serverParameters;
            MediationAdLoadCallback callback = new MediationAdLoadCallback() {
                @Override
                public Object onSuccess(Object ad) {
                    return fill.fill(ad, new ResponseInfo(nextResponseId(), group.adapterClassName, server));
                }

                @Override
                public void onFailure(AdError error) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (group.ownAdsFollow) {
                            fill.fill(null, new ResponseInfo(nextResponseId(), null, null));
                        } else {
                            fill.fail(new LoadAdError(error.getCode(), error.getMessage(), error.getDomain()));
                        }
                    });
                }
            };
            // Adapters are created and initialised anew on every load, with an empty configuration
            // list. Google's mediation initialises adapters with their configurations when
            // MobileAds starts.
            adapter.initialize(context, () -> {
                switch (format) {
                    case BANNER:
                        adapter.loadBannerAd(new MediationBannerAdConfiguration(server, mediationExtras), callback);
                        break;
                    case INTERSTITIAL:
                        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(server, mediationExtras), callback);
                        break;
                    case REWARDED:
                        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(server, mediationExtras), callback);
                        break;
                    case APP_OPEN:
                        adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(server, mediationExtras), callback);
                        break;
                    default:
                        adapter.loadNativeAdMapper(
                                new MediationNativeAdConfiguration(server, mediationExtras, options), callback);
                }
            }, new ArrayList<>());
        });
    }

    private static String nextResponseId() {
        return "google-response-" + responses.incrementAndGet();
    }

    /** Relays the events of a mediated banner or native ad to the ad's listener. */
    public static final class Relay implements MediationBannerAdCallback, MediationNativeAdCallback {

        private final AdListener listener;

        public Relay(AdListener listener) {
            this.listener = listener;
        }

        @Override
        public void reportAdImpression() {
            listener.onAdImpression();
        }

        @Override
        public void reportAdClicked() {
            listener.onAdClicked();
        }

        @Override
        public void onAdOpened() {
            listener.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            listener.onAdClosed();
        }
    }
}
