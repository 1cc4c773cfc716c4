package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * Holds an object weakly, so the holder never keeps a listener, view or adapter alive.
 */
class AdapterHolder<T>(
    @JvmField var reference: WeakReference<out T>?
)
