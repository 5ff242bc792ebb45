/*
 * Builds the relay service URLs from one static base domain. init must run first, because every
 * other method reads DOMAIN. GET_URL appends a fixed path to it, while INIT keeps only its host
 * and builds a wss address.
 */
package cn.com.broadlink.websocket.constant;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 接口请求API
 */
public final class BLSWebSocketUrlApi {

    public static String DOMAIN;

    @SuppressLint("Assert")
    public static void init(String prefix, String domain) {
        assert !TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(domain);
        if (TextUtils.isEmpty(domain)) {
            DOMAIN = String.format("https://%sappservice.cloudhub.example", prefix);
        } else {
            DOMAIN = domain;
        }
    }

    public static String getDomain() {
        return DOMAIN;
    }

    public static String GET_URL() {
        return DOMAIN + "/appsync/apprelay/geturl";
    }

    public static String INIT(String projectId) {
        try {
            URL url = new URL(DOMAIN);
            return String.format("wss://%s%s", url.getHost(), projectId);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Reached only when DOMAIN cannot be parsed as a URL.
        return null;
    }

}
