// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the load events of a video renderer.
package com.velvovik.adapters.exchange.rendering.views.video;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;
import com.velvovik.adapters.exchange.api.rendering.AdRenderer;
import com.velvovik.adapters.exchange.rendering.models.AdDetails;

public abstract class BaseVideoView {
    public abstract void onVideoLoaded(AdRenderer view, AdDetails adDetails);

    public abstract void onVideoError(AdRenderer view, ExchangeException error);
}
