/*
 * Gives code without a Context a connectivity check through the shared connectivity helper, and
 * offers blocking HTTP GET helpers that read a whole response body into memory.
 */
package com.mivorio.dev492494.app702616;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks for code without a Context.
 */
public class NetworkUtils {
    public static boolean isAvailable() {
        return ConnectivityHelper.Holder.INSTANCE.isConnected();
    }

    /** Fetches the body of a URL that answers 200 OK. */
    static byte[] get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Only 200 OK counts; any other status throws, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in chunks of up to 8192 bytes until the end of the stream; an empty stream yields
        // an empty array.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
