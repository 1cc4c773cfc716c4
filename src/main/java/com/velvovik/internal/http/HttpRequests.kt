/*
 * Extensions on OkHttp builders and responses. A caller fills a Request.Builder, optionally adding
 * the user agent and a JSON body, then ends with execute or enqueue. Both add shared headers,
 * force a network fetch and build the request before calling AppServices.client. readBody turns
 * the response into text and inflates gzip payloads.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory
import com.cleversolutions.ads.android.CAS
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The header is left out when the device user agent is unknown; the same builder is returned for
 * chaining.
 */
internal fun Request.Builder.addUserAgent(): Request.Builder {
    val userAgent = AppServices.deviceInfo.deviceUserAgent
    if (userAgent != null) {
        header("User-Agent", userAgent)
    }
    return this
}

internal fun Request.Builder.prepareRequest() {

}

/**
 * Blocks the calling thread until the response arrives; the URL is logged only when dev logs and
 * debug mode are both on.
 */
internal fun Request.Builder.execute(logger: DebugUnit): Response {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    val request = build()
    if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
        Log.println(
            Log.VERBOSE,
            "CAS.AI", "${logger.logTag}: (D) Request: ${request.url}"
        )
    }
    return AppServices.client.newCall(request).execute()
}

/**
 * Same headers and logging as execute, but OkHttp delivers the result to the callback
 * asynchronously.
 */
internal fun Request.Builder.enqueue(callback: Callback, logger: DebugUnit) {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    val request = build()
    if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
        Log.println(
            Log.VERBOSE,
            "CAS.AI", "${logger.logTag}: (D) Request: ${request.url}"
        )
    }
    AppServices.client.newCall(request).enqueue(callback)
}

internal fun Request.Builder.setJsonBody(
    body: String,
    compress: Boolean
) {
    var byteData = body.toByteArray()
    if (compress) {
        try {
            byteData = GzipUtils.compress(byteData)
            // The header is set only after compression succeeds, so on failure the uncompressed
            // bytes are sent without it.
            header("Content-Encoding", "gzip")
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Service: GZip body" + ExceptionFormatter.format(e, StringBuilder(": ")))
        }
    }
    header("Content-Type", "application/json; charset=utf-8")
    header("Accept", "application/json")
    // The body carries no media type of its own; the Content-Type header above describes it.
    post(byteData.toRequestBody(null))
}

internal fun Response.readBody(): String? {
    if (CAS.settings.debugMode) {
        Log.println(
            Log.VERBOSE,
            "CAS.AI", "Service: " +
                    "Http response $code from ${request.url.host} " +
                    "[${(System.currentTimeMillis() - sentRequestAtMillis)} ms]"
        )
    }
    val responseBody = body ?: return null
    if (header("content-encoding") == "gzip") {
        // Read GZIP stream data
        var bytes = responseBody.bytes()
        // A body marked gzip but lacking the 0x1f 0x8b signature is decoded as it is.
        if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
            val outputStream = ByteArrayOutputStream()

            GZIPInputStream(ByteArrayInputStream(bytes)).use { gzipInputStream ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // read returns -1 at end of stream, which ends the loop.
                while (gzipInputStream.read(buffer).also { bytesRead = it } > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
            bytes = outputStream.toByteArray()
        }
        val mediaType = responseBody.contentType()
        // The charset comes from the content type, defaulting to UTF-8.
        val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return String(bytes, charset)
    }
    return responseBody.string()
}
