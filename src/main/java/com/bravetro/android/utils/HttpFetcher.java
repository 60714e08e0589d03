package com.bravetro.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {
    private static final int TIMEOUT_MS = 15000;

    /**
     * GETs the URL and returns the body as UTF-8 text, or null when the body is empty. An error
     * status (4xx, 5xx) or a network failure throws IOException.
     */
    public static String fetchText(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        String text = out.toString("UTF-8");
        return text.isEmpty() ? null : text;
    }

    /**
     * GETs the URL and copies the body to out. An error status or a network failure throws
     * IOException.
     */
    public static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
