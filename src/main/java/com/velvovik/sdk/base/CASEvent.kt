package com.velvovik.sdk.base

/**
 * Listener list kept as linked nodes, so listeners can be walked without a lock: a node removed
 * during a walk keeps its next link.
 */
class CASEvent<T> {

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    fun add(listener: T) {
        synchronized(this) {
            val node = Node<T>(listener)
            var last = root
            if (last == null) {
                root = node
                return
            }
            // Appends at the tail, so listeners fire in the order added; duplicates are kept.
            while (true) last = last!!.next ?: break
            last!!.next = node
        }
    }

    fun remove(listener: T) {
        synchronized(this) {
            var prev: Node<T>? = null
            var node = root
            while (node != null) {
                // Matches by equals and unlinks only the first match, so a listener added twice
                // needs two removes.
                if (node.value == listener) {
                    if (prev == null) root = node.next
                    else prev.next = node.next
                    return
                }
                prev = node
                node = node.next
            }
        }
    }
}
