// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.banner): the request of a banner from a bid's markup.
package com.unity3d.ironsourceads.banner;

import android.content.Context;

import com.unity3d.ironsourceads.AdSize;

public final class BannerAdRequest {

    final Context context;
    final String instanceId;

    private BannerAdRequest(Context context, String instanceId) {
        this.context = context;
        this.instanceId = instanceId;
    }

    public static final class Builder {
        private final Context context;
        private final String instanceId;

        /**
         * This stub drops adm and size, whereas the real request carries the bid markup and the
         * banner size into the load.
         */
        public Builder(Context context, String instanceId, String adm, AdSize size) {
            this.context = context;
            this.instanceId = instanceId;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(context, instanceId);
        }
    }
}
