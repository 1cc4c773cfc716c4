package com.velvovik.internal

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import org.json.JSONObject

internal object AdLayoutUtils {

    /**
     * A view can have only one parent, and adding it to another while attached throws
     * IllegalStateException. A view with no parent is left as it is.
     */
    fun detachFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Frees a network view for a new container and centres it there, keeping its own size.
     */
    fun prepareAdView(view: View) {
        detachFromParent(view)
        // The old params may belong to another layout class. They are replaced with FrameLayout
        // params of the same width and height, or WRAP_CONTENT when the view had none.
        val params = view.layoutParams
        view.layoutParams = FrameLayout.LayoutParams(
            params?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            params?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    }

    /**
     * The exact size in pixels, centred; an inline size of another kind (id 3) keeps its width
     * and lets the height follow the content.
     */
    fun createLayoutParams(size: AdSize, context: Context, adSizeId: Int): ViewGroup.LayoutParams {
        // Only an inline size with id 3 wraps its height. Ids 0 to 2 keep the fixed height even
        // when the size is inline.
        val height = if (adSizeId == 3 && size.isInline) ViewGroup.LayoutParams.WRAP_CONTENT
        else size.heightPixels(context)
        return FrameLayout.LayoutParams(size.widthPixels(context), height, Gravity.CENTER)
    }

    /**
     * An adaptive banner fills the width of its container with the size's height.
     */
    fun createAdaptiveLayoutParams(size: AdSize, context: Context): ViewGroup.LayoutParams {
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, size.heightPixels(context), Gravity.CENTER
        )
    }

    /**
     * Reads the first bid of an OpenRTB bid response; null when the response carries no bid or
     * belongs to another auction.
     */
    fun parseBid(json: JSONObject, auctionId: String): BidResponse? {
        val responseId = json.optString("id")
        // An empty id on either side skips the check, so a response without an id is still
        // accepted.
        if (responseId.isNotEmpty() && auctionId.isNotEmpty() && responseId != auctionId) return null
        val seats = json.optJSONArray("seatbid") ?: return null
        for (i in 0 until seats.length()) {
            val seat = seats.optJSONObject(i) ?: continue
            // Only the first bid of each seat is read. A seat with no bid array, or an empty one,
            // is skipped for the next seat.
            val bid = seat.optJSONArray("bid")?.optJSONObject(0) ?: continue
            // The currency falls back to USD when "cur" is absent.
            return BidResponse(bid, json.optString("cur", "USD"), auctionId, seat.optString("seat"))
        }
        return null
    }

    /**
     * The error text of a response without a bid: its own error message, or the no-bid reason.
     */
    fun parseError(json: JSONObject): String {
        val error = json.optString("error")
        if (error.isNotEmpty()) return error
        // A present "nbr" gives e.g. "No bid, reason 2". A value that is not a number reads as 0.
        if (json.has("nbr")) return "No bid, reason " + json.optInt("nbr")
        return "No bid"
    }

    fun findClass(name: String): Class<*>? {
        // Throwable is caught, so a missing class and a failing static initializer both give null.
        return try {
            Class.forName(name)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Runs the initialization that waited for the consent flow, once.
     */
    fun resumeInit(task: Runnable?) {
        if (task == null) return
        // The pending slot is cleared only when it holds this task, so another pending task stays.
        // The task is posted either way.
        if (AppServices.pendingInit === task) AppServices.pendingInit = null
        CASHandler.post(task)
    }
}
