/*
 * Fetches one URL with a GET and parses the whole response body as a single JSON object; any
 * connection, read or parse failure comes out of sendAndReadJSON as an exception.
 */
package com.melsazo.cs.geo2018;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A GET of one URL whose body is read as a JSON object. Any failure throws.
 */
public class HttpRequest {

    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public JSONObject sendAndReadJSON() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects the body in 4096-byte chunks until read returns -1, and decodes it as UTF-8
            // only at the end, so a character split between chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
