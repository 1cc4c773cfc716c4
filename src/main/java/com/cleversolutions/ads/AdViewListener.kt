/*
 * Banner events, each passing the CASBannerView that raised it.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView)

    fun onAdViewFailed(view: CASBannerView, error: AdError)

    fun onAdViewClicked(view: CASBannerView)

    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler)
}
