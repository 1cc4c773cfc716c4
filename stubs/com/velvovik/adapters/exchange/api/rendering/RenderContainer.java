// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the holder of a renderer's view, with
// the size of its video when known.
package com.velvovik.adapters.exchange.api.rendering;

import android.app.Activity;
import android.util.Size;

public class RenderContainer {
    private Activity activity;
    VideoDetails videoDetails;

    public void attachTo(Activity activity) {
        this.activity = activity;
    }

    public VideoDetails getVideoDetails() {
        return videoDetails;
    }

    public static class VideoDetails {
        private final Size adSize;

        VideoDetails(Size adSize) {
            this.adSize = adSize;
        }

        public Size getAdSize() {
            return adSize;
        }
    }
}
