/*
 * Holds mediation parameters in a map that subclasses fill lazily through loadParams the first
 * time a read or write finds it null. Keys are stored lowercase and all map access is guarded by
 * lock.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters

internal abstract class ParamsStore(var params: HashMap<String, Any>?) : MediationParameters {

    protected val lock = Any()

    /**
     * Strings are parsed as doubles and truncated, so "3.7" gives 3; unparsable strings and other
     * types give defaultValue.
     */
    final override fun getIntParameter(key: String, defaultValue: Int): Int {
        val value = getParameter(key)
        return when (value) {
            is Number -> value.toInt()
            is String -> try {
                value.toDouble().toInt()
            } catch (e: NumberFormatException) {
                defaultValue
            }
            else -> defaultValue
        }
    }

    final override fun getLongParameter(key: String, defaultValue: Long): Long {
        val value = getParameter(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> try {
                value.toDouble().toLong()
            } catch (e: NumberFormatException) {
                defaultValue
            }
            else -> defaultValue
        }
    }

    override fun getParameter(key: String): Any? {
        synchronized(lock) {
            if (params == null) loadParams()
            return params?.get(key.lowercase())
        }
    }

    override fun getParameterKeys(): Set<String>? {
        synchronized(lock) {
            if (params == null) loadParams()
            return params?.keys?.toSet() ?: emptySet()
        }
    }

    final override fun getStrParameter(key: String): String? {
        return getParameter(key)?.toString()
    }

    /**
     * A null value removes the key without loading params; any other value loads them first, or
     * starts an empty map.
     */
    final override fun setParameter(key: String, value: Any?) {
        val keyLow = key.lowercase()
        synchronized(lock) {
            if (value == null) {
                params?.remove(keyLow)
                return
            }
            if (params == null) loadParams()
            if (params == null) params = HashMap()
            params?.put(keyLow, value)
        }
    }

    protected open fun loadParams() {}

    /**
     * Uses the key as given, without lowercasing, and never loads params.
     */
    fun removeParameter(key: String): Any? {
        synchronized(lock) {
            return params?.remove(key)
        }
    }

    /**
     * Missing or negative values give null, 0 gives false, other values true.
     */
    fun getBooleanParameter(key: String): Boolean? {
        val value = getIntParameter(key, -1)
        return if (value < 0) null else value != 0
    }

    /**
     * Missing values count as true; only 0 gives false.
     */
    fun getFlagParameter(key: String): Boolean {
        val value = getIntParameter(key, -1)
        return value < 0 || value != 0
    }
}
