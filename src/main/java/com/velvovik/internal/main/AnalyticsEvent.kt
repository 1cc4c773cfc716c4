package com.velvovik.internal.main

import com.velvovik.internal.EventParams
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.addUserAgent
import com.velvovik.internal.http.setJsonBody
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import okhttp3.Request

/**
 * One analytics event, written as a JSON object into [params] and posted to the events address
 * when it runs. Codes: 0 load start, 1 load failure, 2 impression, 4 click, 5 reward, 7 show
 * request, 8 show failure, 9 shown, 17 bid request, 18 bid fill, 19 bid won, 20 bid lost.
 */
internal class AnalyticsEvent(code: Int, casId: String, private val url: String) : Runnable {

    @JvmField
    val params = EventParams()

    /**
     * Makes run post the event only once, even if it is called twice.
     */
    private var sent = false

    init {
        // Every event starts with its code, the manager id and its creation time in milliseconds.
        params.openScope(3, "{")
            .key("event").value(code)
            .key("id").value(casId)
            .key("time").value(System.currentTimeMillis())
    }

    fun setFormat(format: AdFormat) {
        params.key("format").value(format.value)
    }

    fun setLoadMode(mode: Int) {
        params.key("mode").value(mode)
    }

    fun setLoadTime(millis: Long) {
        params.key("load_time").value(millis)
    }

    fun setContent(info: AdContentInfoImpl) {
        setFormat(info.format)
        params.key("source").value(info.sourceId)
            .key("unit").value(info.sourceUnitId)
            .key("cpm").number(info.cpm)
    }

    fun attach(request: AdContentRequest) {
        setFormat(request.format)
        // A request without a unit is reported under the unknown source.
        params.key("source").value(request.unit?.sourceId ?: AdSourceId.UNKNOWN)
            .key("unit").value(request.unitId)
            .key("cpm").number(request.floor)
    }

    /**
     * Posts the event once; it runs on the calling thread and the request goes out on the IO one.
     */
    override fun run() {
        if (sent) return
        sent = true
        // This closes the scope opened in init, so no key may be added after run.
        params.closeScope("}", 3, 5)
        val builder = Request.Builder().url(url).addUserAgent()
        // The event is sent uncompressed; with no listener attached, nothing here reads the
        // response.
        builder.setJsonBody(params.builder.toString(), false)
        CASHandler.postIO(HttpRequestTask(builder, null, null))
    }
}
