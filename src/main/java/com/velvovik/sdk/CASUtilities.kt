package com.velvovik.sdk

import android.app.ActivityManager
import android.content.Context

object CASUtilities {
    /**
     * True while this app process runs in the foreground, i.e. it has a visible activity.
     */
    @JvmStatic
    fun isForegroundProcess(context: Context?): Boolean {
        // getMyMemoryState fills the given record for the calling process only.
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
