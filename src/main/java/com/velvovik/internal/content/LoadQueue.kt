/*
 * Lets only one ad content request load at a time: enqueue starts a request when none is current
 * and otherwise queues it once and returns. When the current request finishes, onRequestCompleted
 * picks the next queued request that still has a load callback, makes it current and posts
 * continueQueue, which calls enqueue again; because that request is already current, enqueue then
 * goes on to load it. An error reported on completion fails every queued request and resets the
 * queue. All shared state is read and changed under lock.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class LoadQueue {

    private var pendingRequests = ArrayDeque<AdContentRequest>()
    private var currentRequest: AdContentRequest? = null
    private var loadingCallbacks = ArrayList<Any>()
    private val lock = Any()

    fun enqueue(loader: BaseAdLoader, mainAd: MainAdAdapter) {
        loader.adRequest.let { request ->
            val isNative = request.format == AdFormat.NATIVE
            request.setLoadCallback(loader)
            // Three cases: no current request makes this one current and loads it; another current
            // request queues this one once and stops; this same request being current, as after
            // continueQueue, loads it without queuing.
            val isPending = synchronized(lock) {
                when {
                    currentRequest == null -> Unit
                    currentRequest !== request -> {
                        if (!pendingRequests.contains(request)) {
                            pendingRequests.add(request)
                            if (isNative) loadingCallbacks.add(loader)
                        }
                        return@synchronized true
                    }
                    else -> return@synchronized false
                }

                currentRequest = request
                if (isNative) loadingCallbacks.add(loader)
                return@synchronized false
            }

            if (isPending) {
                if (CAS.settings.debugMode) {
                    Log.d(
                        LOG_TAG, "${request.logTag}: Another ad is already in the process of loading. " +
                                "The next loading will continue after the current one is completed."
                    )
                }
                return
            }

            // If adapter initialization throws, the loader gets a ContentLoadError wrapping the
            // cause; currentRequest stays set to this request.
            try {
                request.setLoadCallback(loader)
                request.initializeAdapter()
            } catch (t: Throwable) {
                loader.onAdLoadFailure(request, ContentLoadError("Load ad content", t))
                return
            }

            // Rewarded units report REWARDED to analytics whatever the request's own format.
            val format =
                if (loader is RewardedAdUnit) {
                    AdFormat.REWARDED
                } else {
                    request.format
                }
            mainAd.initServices.analytics.createEvent(0)?.let { event ->
                event.setFormat(format)
                event.setLoadMode(loader.loadMode)
                event.run()
            }
        }
    }

    /**
     * Collections are swapped under the lock and onFailure runs outside it; only queued requests
     * are failed, not the request that was current.
     */
    fun failAll(e: AdError) {
        val queue = synchronized(lock) {
            val old = pendingRequests
            pendingRequests = ArrayDeque()
            loadingCallbacks = ArrayList()
            currentRequest = null
            old
        }
        queue.forEach { failed ->
            failed.onFailure(e)
        }
    }

    fun onRequestCompleted(completedRequest: AdContentRequest, e: AdError?) {
        if (e != null) return failAll(e)

        synchronized(lock) {
            val current = currentRequest
            // A completion from a request that is not the active one only drops its callback, and
            // only while the active request still has a callback.
            if (current != null && completedRequest !== current && current.getLoadCallback() != null) {
                if (CAS.settings.debugMode) {
                    Log.v(LOG_TAG, "${completedRequest.logTag}: Load queue completed not active request")
                }
                completedRequest.getLoadCallback()?.let {
                    loadingCallbacks.remove(it)
                }
                return
            }

            if (pendingRequests.isEmpty()) {
                if (CAS.settings.debugMode) {
                    Log.v(LOG_TAG, "${completedRequest.logTag}: Load queue done with empty")
                }
                currentRequest = null
                loadingCallbacks.clear()
                return
            }

            currentRequest = null
            // Queued requests whose load callback is null are discarded until one with a callback
            // is found.
            while (pendingRequests.isNotEmpty()) {
                if (currentRequest?.getLoadCallback() != null) break
                currentRequest = pendingRequests.removeFirst()
            }
            val nextRequest = currentRequest
            if (nextRequest != null) {
                nextRequest.getLoadCallback()?.let { callback ->
                    if (callback is BaseAdLoader) {
                        if (CAS.settings.debugMode) {
                            Log.v(
                                LOG_TAG, "${callback.logTag}: " +
                                        "Load queue continue, left ${pendingRequests.size}"
                            )
                        }
                        // The next load is posted rather than run here, so it starts outside the
                        // lock; currentRequest stays set so enqueue treats it as the active
                        // request.
                        CASHandler.post {
                            continueQueue(nextRequest, this, callback)
                        }
                        return
                    }
                }
            }

            if (CAS.settings.debugMode) {
                Log.v(LOG_TAG, "${completedRequest.logTag}: Load queue done")
            }
            // Reached when no queued request had a BaseAdLoader callback; the queue is left idle.
            currentRequest = null
        }
    }

    private companion object {
        const val LOG_TAG = "CAS.AI"

        fun continueQueue(
            request: AdContentRequest,
            queue: LoadQueue,
            loader: BaseAdLoader
        ) {
            val mainAd = MainAdapterRegistry.getOrCreateAdapter(request.casId)
            queue.enqueue(loader, mainAd)
        }
    }
}
