/*
 * Static entry point that forwards every call to the single BLSWebSocketImpl instance, so the
 * license, relay type, session and links set through it are shared across the process. Callers run
 * init first, which configures the URL API and stores the Application that clients later use for
 * network checks. They then register getLoginListener with the account login flow, so headers and
 * init messages carry the user id and session. Finally they open links with createLink or
 * getLinkSingleton and release them with destroyLink or destroyAllLink.
 */
package cn.com.broadlink.websocket;

import android.app.Application;
import android.support.annotation.NonNull;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;
import cn.com.broadlink.websocket.manager.BLSWebSocketCallback;
import cn.com.broadlink.websocket.manager.BLSWebSocketClient;

import java.util.Map;

/**
 * 网络请求层
 * <p>
 */
public class BLSWebSocket {

    /**
     * Uses relay type SINGLE and leaves the HTTP timeout at its current value, because the impl
     * applies only a timeout greater than zero.
     */
    public static BLSWebSocketImpl init(Application app, String currentLicenseId, String domain) {
        return BLSWebSocketImpl.getInstance().init(app, currentLicenseId, domain);
    }

    public static BLSWebSocketImpl init(Application app, String currentLicenseId, String domain, BLSWebSocketConstants.RELAY_TYPE defaultType) {
        return BLSWebSocketImpl.getInstance().init(app, currentLicenseId, domain, defaultType);
    }

    public static BLSWebSocketImpl init(Application app, String currentLicenseId, String domain, BLSWebSocketConstants.RELAY_TYPE defaultType, int httpTimeout) {
        return BLSWebSocketImpl.getInstance().init(app, currentLicenseId, domain, defaultType, httpTimeout);
    }

    /**
     * Returns the singleton itself; its onLogin stores the user id and session that later
     * connections send.
     */
    public static BLAccountLoginListener getLoginListener() {
        return BLSWebSocketImpl.getInstance();
    }

    public static ResultWssUrl getUrl() {
        return BLSWebSocketImpl.getInstance().getUrl();
    }

    public static BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback callback) {
        return BLSWebSocketImpl.getInstance().createLink(url, callback);
    }

    /**
     * Each call builds a new client, which schedules its first connection attempt about 500 ms
     * later. The client is recorded in the map under its own hashCode, the key that destroyLink
     * expects.
     */
    public static BLSWebSocketClient createLink(@NonNull String url, int heartbeat, BLSWebSocketCallback callback) {
        return BLSWebSocketImpl.getInstance().createLink(url, heartbeat, callback);
    }

    public static BLSWebSocketClient getLinkSingleton(@NonNull String url, int heartbeat, BLSWebSocketCallback callback) {
        return BLSWebSocketImpl.getInstance().getLinkSingleton(url, heartbeat, callback);
    }

    public static BLSWebSocketClient getLinkSingleton(@NonNull String url, BLSWebSocketCallback callback) {
        return BLSWebSocketImpl.getInstance().getLinkSingleton(url, callback);
    }

    /**
     * The impl's boolean result, false when the key is unknown, is dropped here.
     */
    public static void destroyLink(@NonNull int hashCode) {
        BLSWebSocketImpl.getInstance().destroyLink(hashCode);
    }

    public static void destroyAllLink() {
        BLSWebSocketImpl.getInstance().destroyAllLink();
    }

    /**
     * Returns the impl's live map, so changes made through it alter the set that destroyAllLink
     * will finish.
     */
    public static Map<Integer, BLSWebSocketClient> getAllLink() {
        return BLSWebSocketImpl.getInstance().getClientMap();
    }

    public static void setRelayType(BLSWebSocketConstants.RELAY_TYPE type) {
        BLSWebSocketImpl.getInstance().setRelayType(type);
    }

    public static BLSWebSocketConstants.RELAY_TYPE getRelayType() {
        return BLSWebSocketImpl.getInstance().getRelayType();
    }

    public static String getUserId() {
        return BLSWebSocketImpl.getInstance().getUserId();
    }

    public static void setUserId(String mUserId) {
        BLSWebSocketImpl.getInstance().setUserId(mUserId);
    }

    public static String getLoginSession() {
        return BLSWebSocketImpl.getInstance().getLoginSession();
    }

    public static void setLoginSession(String mLoginSession) {
        BLSWebSocketImpl.getInstance().setLoginSession(mLoginSession);
    }

    public static String getLicenseId() {
        return BLSWebSocketImpl.getInstance().getLicenseId();
    }

    public static void setLicenseId(String mLicenseId) {
        BLSWebSocketImpl.getInstance().setLicenseId(mLicenseId);
    }

    public static int getHttpTimeout() {
        return BLSWebSocketImpl.getInstance().getHttpTimeout();
    }

    public static void setHttpTimeout(int mHttpTimeout) {
        BLSWebSocketImpl.getInstance().setHttpTimeout(mHttpTimeout);
    }
}
