/*
 * Sends an OkHttp request synchronously and hands the outcome to a listener through CASHandler.
 * Each instance plays one of two roles. When built with a response, run only delivers that
 * response to the listener. Otherwise run builds, sends and reads the request, then posts a second
 * instance carrying the result, so delivery happens where CASHandler runs its tasks.
 */
package com.velvovik.internal.http;

import android.util.Log;

import com.velvovik.internal.ExceptionFormatter;
import com.velvovik.internal.services.AppServices;
import com.velvovik.mediation.api.MediationAdFactory;
import com.velvovik.sdk.base.CASHandler;
import com.cleversolutions.ads.android.CAS;

import kotlin.io.CloseableKt;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpRequestTask implements Runnable {

    /**
     * Consumed by run, which nulls it so each task sends its request at most once.
     */
    public Request.Builder requestBuilder;
    public final HttpResponseListener listener;
    public final HttpResponse response;

    public HttpRequestTask(Request.Builder requestBuilder,
                           HttpResponseListener listener,
                           HttpResponse response) {
        this.requestBuilder = requestBuilder;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // Delivery role: a task built with a response never touches the network.
        HttpResponse response = this.response;
        if (response != null) {
            HttpResponseListener listener = this.listener;
            if (listener != null) {
                listener.onReceiveHttpResponse(response);
            }
            return;
        }
        Request.Builder builder = requestBuilder;
        if (builder == null) return;

        // Cleared before sending, so a second run of the same task stops at the null check instead
        // of repeating the request.
        requestBuilder = null;
        builder.header("Accept-Language", "en-US");
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        Request request = builder.build();
        // JSON headers are added only to requests with a body, and header() replaces any
        // Content-Type or Accept set earlier.
        if (request.body() != null) {
            request = request.newBuilder()
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json")
                    .build();
        }

        if (MediationAdFactory.INSTANCE.isDevLogsEnabled() && CAS.settings.getDebugMode()) {
            Log.println(Log.VERBOSE, "CAS.AI", "Service: (D) Request: " + request.url());
        }

        // Stays 0 when execute throws before any response exists, so a failure reported with
        // status 0 means no HTTP answer arrived.
        int statusCode = 0;
        Throwable error;
        try {
            Response httpResponse = AppServices.client.newCall(request).execute();
            try {
                statusCode = httpResponse.code();

                if (CAS.settings.getDebugMode()) {
                    Log.println(Log.VERBOSE, "CAS.AI", "Service: Http response " + statusCode +
                            " from " + request.url().host());
                }

                if (listener != null) {
                    byte[] body;
                    // 204 and 304 carry no body, so they get an empty array, which parseJson turns
                    // into an empty object rather than null.
                    if (statusCode == 204 || statusCode == 304) {
                        body = new byte[0];
                    } else {
                        ResponseBody responseBody = httpResponse.body();
                        body = responseBody != null ? responseBody.bytes() : null;
                    }
                    HttpResponse responseWrapper = new HttpResponse(statusCode, body, null);
                    CASHandler.INSTANCE.post(new HttpRequestTask(null, listener, responseWrapper));
                }
            } catch (Throwable e) {
                // Closes the response with the failure attached, then rethrows so the outer catch
                // reports it as an error while keeping any status code already read.
                CloseableKt.closeFinally(httpResponse, e);
                throw e;
            }
            CloseableKt.closeFinally(httpResponse, null);
            return;
        } catch (Throwable e) {
            error = e;
        }
        // Failures reach the listener as a response with a null body and the caught error; without
        // a listener they are only logged, and only in debug mode.
        if (listener != null) {
            CASHandler.INSTANCE.post(new HttpRequestTask(null, listener,
                    new HttpResponse(statusCode, null, error)));
        } else if (CAS.settings.getDebugMode()) {
            Log.println(Log.VERBOSE, "CAS.AI", "Service: Http response error from " + request.url().host() +
                    ExceptionFormatter.format(error, new StringBuilder(": ")));
        }
    }
}
