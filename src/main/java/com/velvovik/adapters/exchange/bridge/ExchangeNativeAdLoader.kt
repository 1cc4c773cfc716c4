/*
 * Prepares native ad data before handing it to the mediation request. If the data names an assets
 * URL, the constructor downloads JSON from it in a blocking call and merges it in. If a VAST tag
 * is then present, it loads a video renderer and waits for its callback. notifySuccess clears
 * adRequest, so success is reported at most once, and a video error still succeeds with an ad that
 * has no renderer.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Log
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.AdRenderer
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.api.data.CreativeFormat
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.adapters.exchange.rendering.views.video.BaseVideoView
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class ExchangeNativeAdLoader(
    request: MediationNativeAdRequest, private var adData: NativeAdData
) : BaseVideoView(), MediationAdLoader {

    /**
     * Kept nullable so it can be cleared after success; once it is null, loadVideo and later
     * callbacks do nothing.
     */
    private var adRequest: MediationNativeAdRequest? = request

    init {
        adData.assetsUrl?.let {
            fetchContent(it)
        } ?: loadVideo()
    }

    // Downloads additional native ad JSON and merges it into the current ad data.
    private fun fetchContent(url: String) {
        // Any failure while downloading or parsing, including a 5000 ms connect or read timeout,
        // is only logged. Loading then continues with the unmerged data.
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = false
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.connect()

            val content = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use {
                it.readText()
            }
            adData.mergeFrom(NativeAdData(JSONObject(content)))
        } catch (e: Throwable) {
            adRequest?.let {
                Log.println(
                    Log.WARN, "AdMediation",
                    "${it.logTag}: Failed to expand native ad content: ${Log.getStackTraceString(e)}"
                )
            }
        }
        loadVideo()
    }

    private fun loadVideo() {
        val request = adRequest ?: return
        val vastTag = adData.vastTag
        // Without a VAST tag there is no video to wait for, so success is reported at once.
        if (vastTag.isNullOrBlank()) {
            notifySuccess()
        } else {
            AdConfiguration().apply {
                setRewarded(false)
                setVideoEnabled(true)
                startVideoMuted = request.isStartVideoMuted
                setFormat(CreativeFormat.VAST)
            }.let { config ->
                AdRenderer(request.context, config).apply {
                    setVideoViewListener(this@ExchangeNativeAdLoader)
                    setAutoPlay(false)
                    load(config, vastTag)
                    // The renderer is stored before its load callback arrives, so the
                    // ExchangeNativeAd built later in notifySuccess uses it as its media view.
                    adData.renderer = this
                }
            }
        }
    }

    private fun notifySuccess() {
        adRequest?.onSuccess(ExchangeNativeAd(adData))
        adRequest = null
    }

    override fun onVideoLoaded(view: AdRenderer, adDetails: AdDetails) {
        view.setVideoViewListener(null)
        notifySuccess()
    }

    override fun onVideoError(view: AdRenderer, error: ExchangeException) {
        view.setVideoViewListener(null)
        // Dropping the renderer makes the native ad fall back to its image media instead of
        // failing the request.
        adData.renderer = null
        adRequest?.let {
            Log.println(
                Log.WARN, "AdMediation",
                "${it.logTag}: Failed to load video content for Native Ad: ${Log.getStackTraceString(error)}"
            )
        }
        notifySuccess()
    }

}
