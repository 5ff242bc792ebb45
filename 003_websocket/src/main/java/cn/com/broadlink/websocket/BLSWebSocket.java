/*
 * Static entry point that forwards every call to the one BLSWebSocketImpl instance, so all callers
 * share one license, relay type, timeout, login identity and link registry. The expected order is
 * init first, then login state through the listener from getLoginListener or the setters, then
 * getUrl to obtain an address and createLink to open connections. Connections are later closed by
 * ID or all at once.
 */
package cn.com.broadlink.websocket;

import android.support.annotation.NonNull;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;
import cn.com.broadlink.websocket.manager.BLSWebSocketCallback;
import cn.com.broadlink.websocket.manager.BLSWebSocketClient;

import java.util.Map;

public class BLSWebSocket {

    /**
     * 初始化websocket
     */
    public static BLSWebSocketImpl init(String licenseId, String domainUrl) {
        // Keeps the SINGLE relay type and leaves the HTTP timeout unchanged, since the chained
        // overload passes 0.
        return BLSWebSocketImpl.getInstance().init(licenseId, domainUrl);
    }

    /**
     * 初始化websocket
     */
    public static BLSWebSocketImpl init(String licenseId, String domainUrl, BLSWebSocketConstants.RELAY_TYPE relayType) {
        // The timeout stays at its current value here; only the four-argument form with a positive
        // value changes it.
        return BLSWebSocketImpl.getInstance().init(licenseId, domainUrl, relayType);
    }

    /**
     * 初始化websocket
     *
     * @param httpTimeout 大于0时生效
     */
    public static BLSWebSocketImpl init(String licenseId, String domain, BLSWebSocketConstants.RELAY_TYPE relayType, int httpTimeout) {
        // A timeout of 0 or less is ignored, so the earlier value (10000 on a fresh instance)
        // stays in force.
        return BLSWebSocketImpl.getInstance().init(licenseId, domain, relayType, httpTimeout);
    }

    /**
     * 登录回调监听，onLogin时设置用户信息。
     */
    public static BLAccountLoginListener getLoginListener() {
        // Returns the shared instance itself; once it is registered, onLogin copies the user ID
        // and session that later message IDs, headers and scopes read.
        return BLSWebSocketImpl.getInstance();
    }

    /**
     * 获取可用websocket地址
     */
    public static ResultWssUrl getUrl() {
        return BLSWebSocketImpl.getInstance().getUrl();
    }

    /**
     * 新建websocket链接。
     *
     * @param url      websocket地址
     * @param callback 回调
     */
    public static BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback callback) {
        // Uses the default heartbeat of 30000 ms.
        return BLSWebSocketImpl.getInstance().createLink(url, callback);
    }

    /**
     * 新建websocket链接。
     *
     * @param url         websocket地址
     * @param heartbeat   心跳时间
     * @param callback    回调
     */
    public static BLSWebSocketClient createLink(@NonNull String url, int heartbeat, BLSWebSocketCallback callback) {
        // The returned client is also stored under its hashCode, which is the ID destroyLink
        // expects.
        return BLSWebSocketImpl.getInstance().createLink(url, heartbeat, callback);
    }

    /**
     * 根据ID销毁
     */
    public static void destroyLink(@NonNull int webSocketID) {
        // An unknown ID only logs an error; the boolean result from the instance is dropped here.
        BLSWebSocketImpl.getInstance().destroyLink(webSocketID);
    }

    /**
     * 销毁全部
     */
    public static void destroyAllLink() {
        BLSWebSocketImpl.getInstance().destroyAllLink();
    }

    /**
     * 获取所有连接
     */
    public static Map<Integer, BLSWebSocketClient> getAllLink() {
        // This is the registry map itself, not a copy, so changes made through it change what
        // destroyLink and destroyAllLink see.
        return BLSWebSocketImpl.getInstance().getClientMap();
    }

    /**
     * 设置消息转发类型
     */
    public static void setRelayType(BLSWebSocketConstants.RELAY_TYPE relayType) {
        BLSWebSocketImpl.getInstance().setRelayType(relayType);
    }

    public static BLSWebSocketConstants.RELAY_TYPE getRelayType() {
        return BLSWebSocketImpl.getInstance().getRelayType();
    }

    /**
     * 用户id
     */
    public static String getUserId() {
        return BLSWebSocketImpl.getInstance().getUserId();
    }

    public static void setUserId(String mUserId) {
        BLSWebSocketImpl.getInstance().setUserId(mUserId);
    }

    /**
     * 登录session
     */
    public static String getLoginSession() {
        return BLSWebSocketImpl.getInstance().getLoginSession();
    }

    public static void setLoginSession(String mLoginSession) {
        BLSWebSocketImpl.getInstance().setLoginSession(mLoginSession);
    }

    /**
     * License ID
     */
    public static String getLicenseId() {
        return BLSWebSocketImpl.getInstance().getLicenseId();
    }

    public static void setLicenseId(String mLicenseId) {
        BLSWebSocketImpl.getInstance().setLicenseId(mLicenseId);
    }

    /**
     * Http超时
     */
    public static int getHttpTimeout() {
        return BLSWebSocketImpl.getInstance().getHttpTimeout();
    }

    public static void setHttpTimeout(int mHttpTimeout) {
        BLSWebSocketImpl.getInstance().setHttpTimeout(mHttpTimeout);
    }

}
