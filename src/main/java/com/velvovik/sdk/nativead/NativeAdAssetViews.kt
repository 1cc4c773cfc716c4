package com.velvovik.sdk.nativead

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Views of a native ad layout that networks bind their assets to.
 */
interface NativeAdAssetViews {
    val headlineView: TextView?
    val bodyView: TextView?
    val callToActionView: TextView?
    val advertiserView: TextView?
    val iconView: ImageView?
    val mediaView: CASMediaView?
    val adChoicesView: CASChoicesView?
    val starRatingView: View?
    val clickableViews: MutableList<View>
}
