package com.nornera.android.core.private_;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The address of one of the SDK's backend endpoints.
 */
public class Endpoint {

    /**
     * Kept as given; the backend override is applied only in getUrl and is never stored here.
     */
    private final String url;

    private Endpoint(String url) {
        this.url = url;
    }

    public static Endpoint fromUrl(String url) {
        return new Endpoint(url);
    }

    public Endpoint copy() {
        return new Endpoint(url);
    }

    /**
     * The address. When the system property {@code nornera.backend} is set (for example
     * {@code http://127.0.0.1:8080}), it takes the place of the scheme and host, so every endpoint
     * reaches that server.
     */
    public String getUrl() {
        String backend = System.getProperty("nornera.backend");
        return backend == null ? url : url.replaceFirst("^[a-z]+://[^/]+", backend);
    }

    /**
     * Sends the JSON text to this endpoint in a POST and gives the body of the answer; an answer
     * other than 2xx throws.
     */
    public String post(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // UTF-8 to match the JSON content; closing ends the body before the status is read.
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Checked before getInputStream, which throws for 400 and above, so the message
            // carries the status.
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return new String(read(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs on every path, the throws above included.
            connection.disconnect();
        }
    }

    /**
     * Gets this endpoint, waiting at most the timeout (ms) to connect and to read, and gives the
     * body of the answer.
     */
    public byte[] get(int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        try {
            // A timeout of 0 waits without limit, as HttpURLConnection reads it.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Answers of 400 and above throw here.
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads to end of stream, then closes it; an empty body gives an empty array.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toByteArray();
    }

    @Override
    public String toString() {
        // The stored url, without the backend override.
        return url;
    }
}
