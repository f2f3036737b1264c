/*
 * Volley calls parseNetworkResponse on its worker thread to decode the body and attach cache
 * metadata, then calls deliverResponse with the result. deliverResponse passes the string through
 * notifyListener to the listener stored at construction. Failures go to the error listener handed
 * to the Request superclass.
 */
package com.example.asus.samplelogin.app;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Request whose parsed result is the response body as a String, delivered to the listener given at
 * construction.
 */
public class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    // Decodes the body with the charset named in the headers, else the platform default
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException ex) {
            // Reached only when the runtime does not know the charset name.
            parsed = new String(response.data);
        }

        // parseCacheHeaders builds the cache entry from the response headers, so Volley's cache
        // follows the server's caching headers for this body.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        this.notifyListener(response);
    }

    /**
     * Kept apart from deliverResponse, so a subclass can change what is done with the string while
     * Volley still calls deliverResponse.
     */
    protected void notifyListener(String response) {
        this.listener.onResponse(response);
    }
}
