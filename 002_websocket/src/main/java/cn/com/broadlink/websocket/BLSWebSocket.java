/*
 * Static facade over the single BLSWebSocketImpl instance. Each method forwards to getInstance(),
 * so all settings, login data and open links live in that one shared object. Callers first run an
 * init overload to store the license id, relay type, Application and service domain. Login results
 * reach the module through the listener it hands out. Links are then opened with createLink and
 * torn down by the id that getAllLink keys them with.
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
 * WebSocket端连接服务
 */
public class BLSWebSocket {

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     */
    public static BLSWebSocketImpl init(Application application, String licenseId, String domain) {
        // Relay type falls back to SINGLE, and the HTTP timeout keeps its current value, which is
        // 10000 ms unless it was set earlier.
        return BLSWebSocketImpl.getInstance().init(application, licenseId, domain);
    }

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     * @param relayType   消息转发类型
     */
    public static BLSWebSocketImpl init(Application application, String licenseId, String domain, BLSWebSocketConstants.RELAY_TYPE relayType) {
        return BLSWebSocketImpl.getInstance().init(application, licenseId, domain, relayType);
    }

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     * @param relayType   消息转发类型
     * @param httpTimeout HTTP请求超时时间, 毫秒
     */
    public static BLSWebSocketImpl init(Application application, String licenseId, String domain, BLSWebSocketConstants.RELAY_TYPE relayType, int httpTimeout) {
        // A timeout of 0 or less is ignored and the earlier value is kept.
        return BLSWebSocketImpl.getInstance().init(application, licenseId, domain, relayType, httpTimeout);
    }

    /**
     * 获取登录结果反馈
     */
    public static BLAccountLoginListener getLoginListener() {
        // The listener is the singleton itself, so onLogin writes the user id and session into the
        // same fields that a link reads when it builds its headers and init message.
        return BLSWebSocketImpl.getInstance();
    }

    /**
     * 获取端连接服务地址
     */
    public static ResultWssUrl getUrl() {
        // The request runs on the calling thread, and whatever the helper parses is returned
        // without being stored.
        return BLSWebSocketImpl.getInstance().getUrl();
    }

    /**
     * 创建单,多设备连接
     *
     * @param url      WebScoket服务服务端地址
     * @param callback 回调接口
     * @return 连接对象
     */
    public static BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback callback) {
        // Uses the 30 s default heartbeat; the socket opens about 100 ms later on a timer thread,
        // not inside this call.
        return BLSWebSocketImpl.getInstance().createLink(url, callback);
    }

    /**
     * 创建单,多设备连接
     *
     * @param url           WebScoket服务服务端地址
     * @param heartBeatInMs 心跳时间, 小于0不发送
     * @param callback      回调接口
     * @return 连接对象
     */
    public static BLSWebSocketClient createLink(@NonNull String url, int heartBeatInMs, BLSWebSocketCallback callback) {
        // A heartbeat from 1 to 999 ms is raised to 1000, and 0 or less turns pings off.
        return BLSWebSocketImpl.getInstance().createLink(url, heartBeatInMs, callback);
    }

    /**
     * 销毁单个
     */
    public static void destroyLink(@NonNull int clientId) {
        // The id is the key shown by getAllLink, which is the client's hashCode; the boolean
        // saying whether it was found is dropped here.
        BLSWebSocketImpl.getInstance().destroyLink(clientId);
    }

    /**
     * 销毁所有
     */
    public static void destroyAllLink() {
        BLSWebSocketImpl.getInstance().destroyAllLink();
    }

    /**
     * 获取全部连接
     *
     * @return 返回全部连接
     */
    public static Map<Integer, BLSWebSocketClient> getAllLink() {
        // This is the live map, not a copy, so changes made through it change the singleton's
        // registry.
        return BLSWebSocketImpl.getInstance().getClientMap();
    }

    /**
     * 手动设置消息转发类型
     *
     * @param relayType 消息转发类型{@link BLSWebSocketConstants.RELAY_TYPE}
     */
    public static void setRelayType(BLSWebSocketConstants.RELAY_TYPE relayType) {
        BLSWebSocketImpl.getInstance().setRelayType(relayType);
    }

    /**
     * 获取消息转发类型
     *
     * @return RELAY_TYPE
     */
    public static BLSWebSocketConstants.RELAY_TYPE getRelayType() {
        return BLSWebSocketImpl.getInstance().getRelayType();
    }

    /**
     * 获取登录用户id
     */
    public static String getUserId() {
        return BLSWebSocketImpl.getInstance().getUserId();
    }

    /**
     * 设置登录用户id
     */
    public static void setUserId(String userId) {
        BLSWebSocketImpl.getInstance().setUserId(userId);
    }

    /**
     * 获取登录凭证
     */
    public static String getLoginSession() {
        return BLSWebSocketImpl.getInstance().getLoginSession();
    }

    /**
     * 手动设置登录凭证
     */
    public static void setLoginSession(String loginSession) {
        BLSWebSocketImpl.getInstance().setLoginSession(loginSession);
    }

    /**
     * 获取licenseid
     */
    public static String getLicenseId() {
        return BLSWebSocketImpl.getInstance().getLicenseId();
    }

    /**
     * 设置licenseid
     */
    public static void setLicenseId(String licenseId) {
        BLSWebSocketImpl.getInstance().setLicenseId(licenseId);
    }

    /**
     * 获取HTTP超时时间
     */
    public static int getHttpTimeout() {
        return BLSWebSocketImpl.getInstance().getHttpTimeout();
    }

    /**
     * 设置HTTP超时时间
     */
    public static void setHttpTimeout(int timeout) {
        BLSWebSocketImpl.getInstance().setHttpTimeout(timeout);
    }
}
