/*
 * The media container clamps its measured size to maxWidth and maxHeight. With a positive aspect
 * ratio, it measures its children at an exact width and height that keep that ratio. The setters
 * for the limits and the ratio request a new layout, while the image scale type is only stored.
 * Construction passes the context and attrs to initMediaView.
 */
package com.velvovik.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvovik.internal.content.nativead.NativeAdViewsKt;

/**
 * Container of the native ad media content. Its size is limited by maxWidth and maxHeight and, once
 * content is bound, follows the content aspect ratio (width / height).
 */
public class CASMediaView extends FrameLayout {

    /**
     * Integer.MAX_VALUE means no limit; onMeasure and limitSpec both check for it.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    /**
     * Zero or less turns ratio sizing off in onMeasure.
     */
    private float aspectRatio = 0f;
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;

    public CASMediaView(Context context) {
        this(context, null);
    }

    public CASMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CASMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        NativeAdViewsKt.initMediaView(this, context, attrs);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int value) {
        maxWidth = value;
        requestLayout();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int value) {
        maxHeight = value;
        requestLayout();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float value) {
        aspectRatio = value;
        requestLayout();
    }

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    /**
     * Unlike the other setters, this one requests no new layout.
     */
    public void setImageScaleType(ImageView.ScaleType value) {
        imageScaleType = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An unspecified spec takes the limit itself; any other mode takes the smaller of the
        // offered size and the limit.
        int width = widthMode == MeasureSpec.UNSPECIFIED
                ? maxWidth : Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth);
        int height = heightMode == MeasureSpec.UNSPECIFIED
                ? maxHeight : Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight);
        if (aspectRatio > 0f) {
            // A fixed height with a free width takes the width from the ratio; otherwise the
            // height follows the width, and a too tall result narrows the width instead.
            if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                // The height is already exact and capped, e.g. 300 with ratio 1.5 gives a width of
                // at most 450.
                width = Math.min(width, Math.round(height * aspectRatio));
            } else if (width != Integer.MAX_VALUE) {
                // For example, width 600 with ratio 1.5 wants height 400; if the height limit is
                // 300, the width shrinks to round(300 * 1.5) = 450 and the height stays 300.
                int heightByWidth = Math.round(width / aspectRatio);
                if (heightByWidth > height) {
                    width = Math.round(height * aspectRatio);
                } else {
                    height = heightByWidth;
                }
            }
            // If a side is still unlimited (an unspecified spec with no max), ratio sizing is
            // dropped and only the plain limits below apply.
            if (width != Integer.MAX_VALUE && height != Integer.MAX_VALUE) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                return;
            }
        }
        super.onMeasure(limitSpec(widthMeasureSpec, maxWidth), limitSpec(heightMeasureSpec, maxHeight));
    }

    /**
     * Caps the spec at max, keeping EXACTLY and turning an unspecified or larger AT_MOST spec into
     * AT_MOST. For example, AT_MOST 800 or UNSPECIFIED with max 500 gives AT_MOST 500, while
     * AT_MOST 400 is kept.
     */
    private static int limitSpec(int measureSpec, int max) {
        int mode = MeasureSpec.getMode(measureSpec);
        if (max == Integer.MAX_VALUE
                || (mode != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(measureSpec) <= max)) {
            return measureSpec;
        }
        return MeasureSpec.makeMeasureSpec(max, mode == MeasureSpec.EXACTLY ? mode : MeasureSpec.AT_MOST);
    }
}
