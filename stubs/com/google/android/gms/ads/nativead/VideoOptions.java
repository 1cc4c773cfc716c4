// Stands in for Google Mobile Ads (com.google.android.gms.ads.nativead): the video options of a native ad request.
package com.google.android.gms.ads.nativead;

public class VideoOptions {

    private final boolean startMuted;

    public VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public boolean getStartMuted() {
        return startMuted;
    }
}
