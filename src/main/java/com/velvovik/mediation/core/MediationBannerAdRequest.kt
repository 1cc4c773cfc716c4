/*
 * Banner request: gives the adapter the banner size, a size id and layout parameters, and takes
 * the loaded banner through onSuccess.
 */
package com.velvovik.mediation.core

import android.view.ViewGroup
import com.cleversolutions.ads.AdSize

interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize

    /**
     * 0 banner, 1 leaderboard, 2 medium rectangle, 3 any other size.
     */
    val adSizeId: Int

    fun createAdLayout(): ViewGroup.LayoutParams

    fun createAdaptiveAdLayout(): ViewGroup.LayoutParams

    fun onSuccess(ad: MediationBannerAd)
}
