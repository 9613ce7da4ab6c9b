package com.renneren.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP access to the server. The asynchronous requests run on a background thread and hand their
 * outcome to the delegate on the main thread; the synchronous ones block and are meant for
 * background threads.
 */
public class Communicator {

    public interface CommunicatorDelegate {
        /**
         * success is an HTTP 2xx reply; result is the reply's body, or null when the server could
         * not be reached.
         */
        void handle(boolean success, String result);
    }

    private static final int TIMEOUT = 15000;
    private static final String URL_CHARACTERS = "-._~:/?#[]@!$&'()*+,;=";

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Communicator");
        thread.setDaemon(true);
        return thread;
    });

    /** url already carries its query, if any. */
    public static void sendGetRequest(String url, CommunicatorDelegate delegate) {
        sendAsync(url, null, false, delegate);
    }

    /** query starts with "?". */
    public static void sendGetRequest(String url, String query, CommunicatorDelegate delegate) {
        sendAsync(url + query, null, false, delegate);
    }

    /** body goes as it is: JSON when json is true, an already built form body otherwise. */
    public static void sendPostRequest(String url, String body, boolean json, CommunicatorDelegate delegate) {
        sendAsync(url, body, json, delegate);
    }

    /** A form value (String.valueOf of it), URL-encoded so that '&', '+', '=' and '%' reach the server as typed. */
    public static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the body of a 2xx reply, or null. */
    public static String sendSyncGetRequest(String url, String query) {
        return sendSync(url + query, null, false);
    }

    /** Returns the body of a 2xx reply, or null. */
    public static String sendSyncPostRequest(String url, boolean json, String body) {
        return sendSync(url, body, json);
    }

    private static void sendAsync(String url, String body, boolean json, CommunicatorDelegate delegate) {
        executor.execute(() -> send(url, body, json, (success, result) -> {
            if (delegate != null)
                new Handler(Looper.getMainLooper()).post(() -> delegate.handle(success, result));
        }));
    }

    private static String sendSync(String url, String body, boolean json) {
        String[] reply = new String[1];
        send(url, body, json, (success, result) -> reply[0] = success ? result : null);
        return reply[0];
    }

    /**
     * Makes the request on the calling thread (a POST when body is not null) and hands its outcome to
     * the delegate on that thread.
     */
    private static void send(String url, String body, boolean json, CommunicatorDelegate delegate) {
        boolean success = false;
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(validUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", json ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            result = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            success = code / 100 == 2;
        } catch (IOException e) {
            Log.e("Communicator", url, e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        delegate.handle(success, result);
    }

    /**
     * Percent-encodes the characters a URL may not hold (spaces, accents, a '%' that starts no
     * escape), leaving the rest, escapes included, as it is.
     */
    private static String validUrl(String url) {
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        StringBuilder valid = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xff);
            boolean escape = c == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
            if (escape || (c < 0x80 && Character.isLetterOrDigit(c)) || URL_CHARACTERS.indexOf(c) >= 0)
                valid.append(c);
            else
                valid.append(String.format("%%%02X", (int) c));
        }
        return valid.toString();
    }
}
