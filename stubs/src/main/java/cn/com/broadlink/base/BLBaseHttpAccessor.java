/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls. Plain HttpURLConnection with the given headers, timeout and trust managers.
 */
package cn.com.broadlink.base;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class BLBaseHttpAccessor {

    /**
     * GET with the params added to the query; the reply's text, or null on failure.
     */
    public static String get(String url, Map<String, String> params, Map<String, String> head, int timeout, TrustManager[] trustManagers) {
        byte[] reply = getResultBytes(url, params, head, timeout, trustManagers);
        return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
    }

    /**
     * GET with the params added to the query; the reply's bytes, or null on failure.
     */
    public static byte[] getResultBytes(String url, Map<String, String> params, Map<String, String> head, int timeout, TrustManager[] trustManagers) {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return request(query.toString(), "GET", head, null, timeout, trustManagers);
    }

    /**
     * POST of the body; the reply's text, or null on failure.
     */
    public static String post(String url, Map<String, String> head, byte[] body, int timeout, TrustManager[] trustManagers) {
        byte[] reply = request(url, "POST", head, body, timeout, trustManagers);
        return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
    }

    /**
     * POST of the body, the reply saved as path/filename; the HTTP status, or -1 on failure.
     */
    public static int download(String url, Map<String, String> head, byte[] body, String path, String filename, int timeout, TrustManager[] trustManagers) {
        try {
            HttpURLConnection connection = open(url, "POST", head, body, timeout, trustManagers);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK && !BLFileUtils.saveBytesToFile(BLCommonTools.read(connection.getInputStream()), new File(path, filename))) {
                return -1;
            }
            return code;
        } catch (IOException e) {
            BLCommonTools.error("http download " + url + " failed: " + e);
            return -1;
        }
    }

    /**
     * The reply's bytes when the status is 200, else null.
     */
    private static byte[] request(String url, String method, Map<String, String> head, byte[] body, int timeout, TrustManager[] trustManagers) {
        try {
            HttpURLConnection connection = open(url, method, head, body, timeout, trustManagers);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? BLCommonTools.read(connection.getInputStream()) : null;
        } catch (IOException e) {
            BLCommonTools.error("http " + method + " " + url + " failed: " + e);
            return null;
        }
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> head, byte[] body, int timeout, TrustManager[] trustManagers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection && trustManagers != null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (head != null) {
            for (Map.Entry<String, String> entry : head.entrySet()) {
                if (entry.getValue() != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }
}
