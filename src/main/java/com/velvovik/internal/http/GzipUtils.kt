/*
 * Gzip-compresses a whole byte array in memory.
 */
package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal object GzipUtils {

    fun compress(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream(data.size / 2 + 32)
        // Closing the stream through use writes the gzip trailer before the bytes are read out.
        GZIPOutputStream(output).use { it.write(data) }
        return output.toByteArray()
    }
}
