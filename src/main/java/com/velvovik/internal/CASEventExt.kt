package com.velvovik.internal

import android.util.Log
import com.velvovik.sdk.base.CASEvent

/**
 * Runs every listener of the event; a listener is a Runnable or a function without arguments.
 * The next node is read before the call, so a listener may remove itself while the list is walked.
 */
internal fun invokeAll(event: CASEvent<*>) {
    var node = event.root
    while (node != null) {
        // A listener that unlinks its own node does not end the walk.
        val next = node.next
        try {
            when (val listener = node.value) {
                is Runnable -> listener.run()
                is Function0<*> -> listener.invoke()
            }
        } catch (e: Throwable) {
            // A failing listener is logged and the rest still run. Values of other types are
            // skipped.
            Log.e("CAS", "From event", e)
        }
        node = next
    }
}
