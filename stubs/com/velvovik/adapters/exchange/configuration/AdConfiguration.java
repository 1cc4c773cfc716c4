// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the render settings of one ad.
package com.velvovik.adapters.exchange.configuration;

import android.util.Size;

import com.velvovik.adapters.exchange.api.data.CreativeFormat;

public class AdConfiguration {
    /** The ad size in dp. */
    public Size adSize;
    public boolean startVideoMuted;
    private CreativeFormat format;
    private boolean rewarded;
    private boolean videoEnabled;

    public void setFormat(CreativeFormat format) {
        this.format = format;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
