package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.velvovik.sdk.base.CASHandler

/**
 * Reads the connection state from ConnectivityManager and holds network work that waits for a
 * connection.
 */
internal class Connectivity {

    @Volatile
    private var manager: ConnectivityManager? = null

    /**
     * Guarded by synchronized(waiting), which the flush in onAvailable also takes.
     */
    private val waiting = ArrayList<Runnable>()

    fun register(context: Context) {
        // Without the service, manager stays null and isOnline reports a connection.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        this.manager = manager
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            manager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Any network with internet flushes the queue. Tasks are copied and cleared
                    // under the lock, then posted to the IO thread.
                    val tasks = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
                    for (task in tasks) CASHandler.postIO(task)
                }
            })
        } catch (ignored: SecurityException) {
            // Without ACCESS_NETWORK_STATE isOnline reports a connection, so no work waits.
        }
    }

    /**
     * True when the active network is connected; without the system service the connection is
     * assumed.
     */
    fun isOnline(): Boolean {
        val manager = manager ?: return true
        return try {
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) {
            true
        }
    }

    /**
     * Runs the network task once a connection is available.
     */
    fun add(task: Runnable) {
        // The check and the enqueue happen under the same lock as the flush.
        synchronized(waiting) {
            if (!isOnline()) {
                waiting.add(task)
                return
            }
        }
        // When online, the task is posted outside the lock.
        CASHandler.postIO(task)
    }

    /**
     * OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular.
     */
    fun connectionType(): Int {
        // Without the service or the permission the type is 0, unknown.
        val manager = manager ?: return 0
        return try {
            @Suppress("DEPRECATION")
            when (manager.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_ETHERNET -> 1
                ConnectivityManager.TYPE_WIFI -> 2
                ConnectivityManager.TYPE_MOBILE -> 3
                else -> 0
            }
        } catch (e: SecurityException) {
            0
        }
    }
}
