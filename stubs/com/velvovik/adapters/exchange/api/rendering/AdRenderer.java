// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the video player of a native ad's
// media, a plain view; it reports the load of a VAST tag (with the first width and height it names as
// the video size) on the main thread after load returns, and fails any other tag. A tap is a click.
package com.velvovik.adapters.exchange.api.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;
import com.velvovik.adapters.exchange.configuration.AdConfiguration;
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup;
import com.velvovik.adapters.exchange.rendering.models.AdDetails;
import com.velvovik.adapters.exchange.rendering.views.video.BaseVideoView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdRenderer extends TextView {
    private final RenderContainer container = new RenderContainer();
    private BaseVideoView videoListener;

    public AdRenderer(Context context, AdConfiguration configuration) {
        super(context);
        setText("Video ad");
        setGravity(Gravity.CENTER);
    }

    public void setVideoViewListener(BaseVideoView listener) {
        videoListener = listener;
    }

    /** The stand-in plays nothing, so it has nothing to start. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public void load(AdConfiguration configuration, String vastTag) {
        boolean vast = new BidMarkup(vastTag).getVast();
        if (vast) {
            Matcher width = Pattern.compile("width=\"(\\d+)\"").matcher(vastTag);
            Matcher height = Pattern.compile("height=\"(\\d+)\"").matcher(vastTag);
            if (width.find() && height.find()) {
                container.videoDetails = new RenderContainer.VideoDetails(
                        new Size(Integer.parseInt(width.group(1)), Integer.parseInt(height.group(1))));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            BaseVideoView listener = videoListener;
            if (listener == null) return;
            if (vast) listener.onVideoLoaded(this, new AdDetails());
            else listener.onVideoError(this, new ExchangeException("Not a VAST tag", ExchangeException.INVALID_BID_RESPONSE));
        });
    }

    public void setOnClickVideoListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public RenderContainer getContainer() {
        return container;
    }

    /** The stand-in keeps no playback state to reset or release. */
    public void resetView() {
    }

    public void detachFromView() {
    }

    public void destroy() {
    }
}
