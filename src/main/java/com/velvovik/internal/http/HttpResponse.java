/*
 * Holds the status code, raw body and error of one HTTP exchange, and decodes the body as JSON on
 * demand.
 */
package com.velvovik.internal.http;

import kotlin.text.Charsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse {

    public final int statusCode;
    public final byte[] body;
    public final Throwable error;

    public HttpResponse(int statusCode, byte[] body, Throwable error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public final JSONObject parseJson() {
        byte[] body = this.body;
        // A missing body yields null, while an empty one yields an empty object.
        if (body == null) return null;
        try {
            if (body.length == 0) {
                return new JSONObject();
            }
            Object json = new JSONTokener(new String(body, Charsets.UTF_8)).nextValue();
            // A top-level value that is not an object gets wrapped, so the body [1,2] becomes
            // {"data":[1,2]}.
            return json instanceof JSONObject ? (JSONObject) json :
                    new JSONObject().put("data", json);
        } catch (Throwable ignored) {}
        // Malformed text or any other failure also ends here.
        return null;
    }
}
