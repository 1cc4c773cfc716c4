/*
 * Fun interface, so a lambda can handle the earned reward.
 */
package com.velvovik.sdk.screen

import com.velvovik.sdk.AdContentInfo

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(ad: AdContentInfo)
}
