/*
 * Keeps at most one pending network call per view, in a weak map guarded by its own lock. A
 * response reaches the view only while its call is still the one mapped to that view, and the
 * bitmap is then set on the main thread.
 */
package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASHandler
import java.io.IOException
import java.util.WeakHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Loads images into views: http(s) images through the shared OkHttp client, other schemes (content,
 * file, resource) by the view itself. A newer load or [cancelRequest] drops the pending one.
 */
internal object ImageLoader {

    private val requests = WeakHashMap<ImageView, Call>()

    fun load(uri: Uri, view: ImageView) {
        // Cancelling first drops the older call of this view, so two quick loads into one view
        // never race.
        cancelRequest(view)
        val scheme = uri.scheme
        if (scheme != "http" && scheme != "https") {
            view.setImageURI(uri)
            return
        }
        val call = AppServices.client.newCall(Request.Builder().url(uri.toString()).build())
        synchronized(requests) { requests[view] = call }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Removes the entry only if it still belongs to this call, so a failure never
                // clears a newer load of the same view.
                synchronized(requests) { if (requests[view] === call) requests.remove(view) }
                Log.println(Log.WARN, "CAS.AI", "Service: Load image $uri" + ExceptionFormatter.format(e, StringBuilder(": ")))
            }

            override fun onResponse(call: Call, response: Response) {
                // Decoding runs on the OkHttp callback thread. A missing body or undecodable bytes
                // leave the bitmap null, and the view unchanged.
                val bitmap = response.use { it.body?.bytes() }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                CASHandler.main {
                    synchronized(requests) {
                        // A newer load or cancelRequest replaced this call meanwhile, so its
                        // bitmap is discarded.
                        if (requests[view] !== call) return@main
                        requests.remove(view)
                    }
                    if (bitmap != null) view.setImageBitmap(bitmap)
                }
            }
        })
    }

    fun cancelRequest(view: ImageView) {
        synchronized(requests) { requests.remove(view) }?.cancel()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getActivityInfo(activity: Activity, flags: Int): ActivityInfo {
        return activity.packageManager.getActivityInfo(activity.componentName, flags)
    }
}
