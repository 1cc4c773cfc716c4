// Stands in for Google Mobile Ads (com.google.android.gms.ads): loads native ads of an ad unit with the given options.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        Builder b = builder;
        MediationHost.load(b.context, b.adUnitId, request, MediationHost.NATIVE, b.options, new MediationHost.Fill() {
            @Override
            public Object fill(Object mediatedAd, ResponseInfo info) {
                b.nativeListener.onNativeAdLoaded(new NativeAd((NativeAdMapper) mediatedAd, info, b.listener));
                return new MediationHost.Relay(b.listener);
            }

            @Override
            public void fail(LoadAdError error) {
                b.listener.onAdFailedToLoad(error);
            }
        });
    }

    public static final class Builder {

        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener listener = new AdListener() {
        };
        private NativeAdOptions options = new NativeAdOptions(1, null);

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
