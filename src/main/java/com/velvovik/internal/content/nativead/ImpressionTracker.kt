/*
 * Polls a view through the main handler every 250 ms and reports a single impression to the ad
 * content once the view has been visible for at least 500 ms in a row. A hidden view resets the
 * count to zero. The view and content are held weakly, so polling stops if the view is collected,
 * and it also stops after the impression is reported.
 */
package com.velvovik.internal.content.nativead

import android.graphics.Rect
import android.view.View
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

internal class ImpressionTracker(
    view: View,
    adContent: MediationNativeAdContent
) : Runnable {

    private val viewRef = WeakReference(view)
    private val contentRef = WeakReference(adContent)
    private var visibleTime = 0L
    private var lastCheckTime = System.currentTimeMillis()

    init {
        CASHandler.mainHandler.post(this)
    }

    override fun run() {
        val view = viewRef.get() ?: return
        val rect = Rect()
        val isVisible = view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0
        val time = System.currentTimeMillis()
        if (isVisible) {
            // The time since the last check is counted as visible time. For example, checks at 0,
            // 250 and 500 ms add 0, 250 and 250, and the third check reaches 500 and reports.
            visibleTime += time - lastCheckTime
            if (visibleTime >= 500L) {
                contentRef.get()?.onViewImpression(view)
                return // Impression reported, stop tracking.
            }
        } else {
            visibleTime = 0
        }
        lastCheckTime = time
        CASHandler.mainHandler.postDelayed(this, 250L)
    }
}
