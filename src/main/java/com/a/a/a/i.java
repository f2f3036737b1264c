package com.a.a.a;

import com.a.a.k;
import com.a.a.m;

import java.io.UnsupportedEncodingException;

/**
 * Request whose parsed result is the response body as a String, delivered to the listener given at
 * construction.
 */
public class i extends k {
    private final m.b<String> a_4;

    public i(int method, String url, m.b<String> listener, m.a errorListener) {
        super(method, url, errorListener);
        this.a_4 = listener;
    }

    // Decodes the body with the charset named in the headers, else the platform default
    @Override
    protected m<String> a(com.a.a.i response) {
        String parsed;
        try {
            parsed = new String(response.b, e.a(response.c));
        } catch (UnsupportedEncodingException ex) {
            // Reached only when the runtime does not know the charset name.
            parsed = new String(response.b);
        }

        return m.a(parsed, e.a(response));
    }

    @Override
    protected void b(Object o) {
        this.c((String) o);
    }

    protected void c(String s) {
        this.a_4.a(s);
    }
}
