// Stands in for Meta's Audience Network SDK (com.facebook.ads): what native ads share.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase extends BaseAd {

    /** Which media the SDK downloads before it reports the load. */
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    /** An image asset of the ad. */
    public static final class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    NativeAdBase(Context context, String placementId) {
        super(context, placementId);
    }
}
