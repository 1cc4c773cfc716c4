package com.velvovik.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvovik.internal.content.nativead.ImpressionTracker;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.sdk.android.R;
import com.velvovik.sdk.nativead.NativeAdAssetViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Native ad of a network: the assets it fills in and the hooks the renderer calls. Declared in
 * Java so the assets can be set both as properties and through setters.
 */
public abstract class MediationNativeAdContent extends MediationAdBase implements View.OnClickListener {
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;
    private String store;
    private String price;
    private String reviewCount;
    private String adLabel;
    /**
     * Boxed so that null can mean the network gave no rating.
     */
    private Double starRating;
    private Drawable icon;
    private Uri iconUri;
    private Drawable mediaImage;
    private Uri mediaImageUri;
    /**
     * Stays 0 until a network sets it, which the getter reads as unknown.
     */
    private float mediaContentAspectRatio;
    /**
     * Stays 0 until a network sets it.
     */
    private int mediaContentHeightRequired;
    private boolean hasVideoContent;
    private boolean hasMediaContent;

    /**
     * Views whose clicks this ad handles itself (overrideClickHandling).
     */
    private final List<View> clickViews = new ArrayList<>();

    /**
     * Leaves the source and unit id to the MediationAdBase defaults, which are filled in from the
     * loading request.
     */
    public MediationNativeAdContent() {
        super();
    }

    public MediationNativeAdContent(int sourceId, String unitId) {
        super(sourceId, unitId);
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(String reviewCount) {
        this.reviewCount = reviewCount;
    }

    public String getAdLabel() {
        return adLabel;
    }

    public void setAdLabel(String adLabel) {
        this.adLabel = adLabel;
    }

    public Double getStarRating() {
        return starRating;
    }

    public void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public Drawable getMediaImage() {
        return mediaImage;
    }

    public void setMediaImage(Drawable mediaImage) {
        this.mediaImage = mediaImage;
    }

    public Uri getMediaImageUri() {
        return mediaImageUri;
    }

    public void setMediaImageUri(Uri mediaImageUri) {
        this.mediaImageUri = mediaImageUri;
    }

    /**
     * Width over height of the media content; 0 when unknown.
     */
    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public void setMediaContentAspectRatio(float mediaContentAspectRatio) {
        this.mediaContentAspectRatio = mediaContentAspectRatio;
    }

    /**
     * Smallest ad height in dp that still shows the media content.
     */
    public int getMediaContentHeightRequired() {
        return mediaContentHeightRequired;
    }

    public void setMediaContentHeightRequired(int mediaContentHeightRequired) {
        this.mediaContentHeightRequired = mediaContentHeightRequired;
    }

    /**
     * The get prefix lets Kotlin read this as the property hasVideoContent.
     */
    public boolean getHasVideoContent() {
        return hasVideoContent;
    }

    public void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean getHasMediaContent() {
        return hasMediaContent;
    }

    public void setHasMediaContent(boolean hasMediaContent) {
        this.hasMediaContent = hasMediaContent;
    }

    /**
     * True when a main image is set.
     */
    public boolean getHasImageContent() {
        // Either the drawable or the URI counts. hasMediaContent is set separately, so the two can
        // disagree.
        return mediaImage != null || mediaImageUri != null;
    }

    /**
     * The AdChoices view of the network, or null for none.
     */
    public View createAdChoicesContentView(Context context) {
        // The default has no AdChoices view. Networks that bring their own override this.
        return null;
    }

    /**
     * The media view: by default an image view with the main image, or null without one.
     */
    public View createMediaContentView(Context context) {
        // Without any main image there is nothing to show, so callers must handle a null view.
        if (mediaImage == null && mediaImageUri == null) return null;
        ImageView view = new ImageView(context);
        // The drawable wins when both are set; the URI is used only as a fallback.
        if (mediaImage != null) view.setImageDrawable(mediaImage);
        else view.setImageURI(mediaImageUri);
        return view;
    }

    /**
     * Called once the assets are bound to the views of the ad layout.
     */
    public abstract void onRenderedInView(ViewGroup view, ViewGroup container,
                                          NativeAdAssetViews assets, MediationAdListener listener);

    /**
     * Called when the ad leaves its view; clicks handled by this ad are released.
     */
    public void onDetachFromView(ViewGroup view, ViewGroup container, NativeAdAssetViews assets) {
        // Detaching the listeners keeps views that outlive the ad from calling back into it.
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        // Cleared so a later overrideClickHandling starts from an empty list and destroy does not
        // release the same views again.
        clickViews.clear();
    }

    /**
     * Called when the ad view has been visible long enough to count an impression.
     */
    public void onViewImpression(View view) {
        // With no listener set, the impression is dropped, not queued.
        MediationAdListener listener = getListener();
        if (listener != null) listener.onAdImpression(this);
    }

    /**
     * Every view registered in overrideClickHandling lands here.
     */
    @Override
    public void onClick(View view) {
        MediationAdListener listener = getListener();
        if (listener != null) listener.onAdClicked(this);
    }

    /**
     * AdChoices icon that opens the url, when there is one.
     */
    public View createAdChoicesContent(Context context, String url) {
        // The icon is returned even without a url; it is then just not clickable.
        ImageView view = new ImageView(context);
        view.setImageResource(R.drawable.cas_ad_choices);
        if (url != null && !url.isEmpty()) {
            view.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the view's context start the activity even when it is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no app can open the url, the click is ignored instead of crashing.
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }
        return view;
    }

    /**
     * Clicks on these views reach onClick of this ad.
     */
    public void overrideClickHandling(List<View> views) {
        // This replaces any listener the view already had. A view passed twice is listed twice,
        // and releasing it twice is harmless.
        for (View clickView : views) {
            clickView.setOnClickListener(this);
            clickViews.add(clickView);
        }
    }

    /**
     * Tracks the view and calls onViewImpression once it has been visible for 500 ms.
     */
    public void overrideImpressionHandling(ViewGroup view) {
        // Each call creates a new tracker; nothing here stops an earlier one.
        new ImpressionTracker(view, this);
    }

    @Override
    public void destroy() {
        // Releases the click views as onDetachFromView does, for views that outlive the ad.
        super.destroy();
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
    }
}
