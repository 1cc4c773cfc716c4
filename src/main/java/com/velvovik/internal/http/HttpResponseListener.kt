package com.velvovik.internal.http

/**
 * Receives the result of an [HttpRequestTask] on the handler thread.
 */
interface HttpResponseListener {
    /**
     * A status code of 0 means the request got no HTTP answer.
     */
    fun onReceiveHttpResponse(response: HttpResponse)
}
