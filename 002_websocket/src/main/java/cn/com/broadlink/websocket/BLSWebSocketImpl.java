/*
 * Holds the one shared state for the WebSocket module: settings from init, the login user id and
 * session, the Application handle and a registry of open links. createLink builds a
 * BLSWebSocketClient and files it under that client's hashCode. The clients call back into
 * getInstance() for the relay type, credentials, Application and the request headers that
 * generateHead assembles when a socket connects. As a login listener, onLogin refreshes the
 * credentials, which take effect on each link's next connect or init.
 */
package cn.com.broadlink.websocket;

import android.app.Application;
import android.support.annotation.NonNull;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;
import cn.com.broadlink.websocket.constant.BLSWebSocketUrlApi;
import cn.com.broadlink.websocket.manager.BLSWebSocketCallback;
import cn.com.broadlink.websocket.manager.BLSWebSocketClient;
import cn.com.broadlink.websocket.util.BLProductHttpReqHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class BLSWebSocketImpl implements BLAccountLoginListener {

    /**
     * HTTP请求超时时间, 毫秒
     */
    public int    mHttpTimeout = 10000;
    /**
     * 登录userId
     */
    public String mUserId      = null;
    /**
     * 登录凭证
     */
    public String mLoginSession = null;
    /**
     * licenseid
     */
    public String mLicenseId    = null;

    /**
     * 单例模式
     */
    public static volatile BLSWebSocketImpl instance;

    /**
     * 产生的单设备连接对象集合
     */
    public Map<Integer, BLSWebSocketClient> mClientMap       = new HashMap<>();
    /**
     * 消息转发类型
     */
    public BLSWebSocketConstants.RELAY_TYPE mRelayType = BLSWebSocketConstants.RELAY_TYPE.SINGLE;

    /**
     * 上下文句柄
     */
    public Application mApplication = null;

    /**
     * 提供单例模式的静态公共访问接口
     *
     * @return BLSWebSocketImpl
     */
    public final static BLSWebSocketImpl getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance. The second check inside the lock stops two threads that both saw null
        // from making two instances.
        if (instance == null) {
            synchronized (BLSWebSocketImpl.class) {
                if (instance == null) {
                    instance = new BLSWebSocketImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     * @param relayType   消息转发类型
     */
    public BLSWebSocketImpl init(Application application, String licenseId, String domain, BLSWebSocketConstants.RELAY_TYPE relayType, int httpTimeoutInMs) {
        // Every value is overwritten on each call, so a second init replaces the first rather than
        // merging with it.
        this.setLicenseId(licenseId);
        this.setRelayType(relayType);
        // checkNetwork in the client reads this handle; until it is set, every reconnect attempt
        // sees no network and keeps retrying at the reconnect interval.
        this.mApplication = application;

        // Only a positive timeout replaces the stored one, so the shorter overloads, which pass 0,
        // leave the 10000 ms default or an earlier setting in place.
        if (httpTimeoutInMs > 0) {
            this.setHttpTimeout(httpTimeoutInMs);
        }

        // The domain is handed on here and is not kept on this object.
        BLSWebSocketUrlApi.init(licenseId, domain);
        return this;
    }

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     * @param relayType   消息转发类型
     */
    public BLSWebSocketImpl init(Application application, String licenseId, String domain, BLSWebSocketConstants.RELAY_TYPE relayType) {
        return this.init(application, licenseId, domain, relayType, 0);
    }

    /**
     * 初始化
     *
     * @param application 上下文句柄
     * @param licenseId   项目的licenseid
     * @param domain      服务域名
     */
    public BLSWebSocketImpl init(Application application, String licenseId, String domain) {
        return this.init(application, licenseId, domain, BLSWebSocketConstants.RELAY_TYPE.SINGLE, 0);
    }

    /**
     * 获取端连接服务地址
     */
    public ResultWssUrl getUrl() {
        // The address comes from BLSWebSocketUrlApi, which init configures with the license id and
        // domain; the request body is null.
        BLProductHttpReqHelper<Object, ResultWssUrl> helper = new BLProductHttpReqHelper<>(ResultWssUrl.class);
        return helper.post(BLSWebSocketUrlApi.GET_URL(), null);
    }

    /**
     * 创建单,多设备连接
     *
     * @param url      WebScoket服务服务端地址
     * @param callback 回调接口
     * @return 连接对象
     */
    public BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback callback) {
        return this.createLink(url, BLSWebSocketClient.HEARTBEAT_TIME_DEFAULT, callback);
    }

    /**
     * 创建单,多设备连接
     *
     * @param url           WebScoket服务服务端地址
     * @param heartBeatInMs 心跳时间
     * @param callback      回调接口
     * @return 连接对象
     */
    public BLSWebSocketClient createLink(@NonNull String url, int heartBeatInMs, BLSWebSocketCallback callback) {
        // init schedules the first connect attempt on a timer about 100 ms later, so the client is
        // returned and registered before any socket exists.
        BLSWebSocketClient client = new BLSWebSocketClient().init(url, heartBeatInMs, callback);
        // The key is the wrapper's hashCode, the same number that appears in its log lines and
        // that destroyLink expects.
        mClientMap.put(client.hashCode(), client);
        return client;
    }

    /**
     * 销毁单个
     */
    public boolean destroyLink(int clientId) {
        // An unknown id logs an error and returns false; nothing else changes.
        if (!mClientMap.containsKey(clientId)) {
            BLCommonTools.error("no websocket found.");
            return false;
        }

        BLSWebSocketClient client = mClientMap.get(clientId);
        // finish closes the client's socket and cancels its timers before the entry is removed.
        if (client != null) {
            client.finish();
            mClientMap.remove(clientId);
        }
        return true;
    }

    /**
     * 销毁所有
     */
    public void destroyAllLink() {
        // Every client is finished before the map is cleared in one step, so no entry is removed
        // while the entry set is being iterated.
        for (Map.Entry<Integer, BLSWebSocketClient> kv : mClientMap.entrySet()) {
            kv.getValue().finish();
        }
        mClientMap.clear();
    }

    /**
     * 获取登录用户id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 设置登录用户id
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * 获取登录凭证
     */
    public String getLoginSession() {
        return mLoginSession;
    }

    /**
     * 手动设置登录凭证
     */
    public void setLoginSession(String loginSession) {
        this.mLoginSession = loginSession;
    }

    /**
     * 获取licenseid
     */
    public String getLicenseId() {
        return mLicenseId;
    }

    /**
     * 设置licenseid
     */
    public void setLicenseId(String licenseId) {
        this.mLicenseId = licenseId;
    }

    /**
     * 获取HTTP超时时间
     */
    public int getHttpTimeout() {
        return mHttpTimeout;
    }

    /**
     * 设置HTTP超时时间
     */
    public void setHttpTimeout(int httpTimeout) {
        this.mHttpTimeout = httpTimeout;
    }

    /**
     * 获取产生的连接
     */
    public Map<Integer, BLSWebSocketClient> getClientMap() {
        return mClientMap;
    }

    /**
     * 获取消息转发类型
     *
     * @return RELAY_TYPE
     */
    public BLSWebSocketConstants.RELAY_TYPE getRelayType() {
        return mRelayType;
    }

    /**
     * 手动设置消息转发类型
     *
     * @param type 消息转发类型{@link BLSWebSocketConstants.RELAY_TYPE}
     */
    public void setRelayType(BLSWebSocketConstants.RELAY_TYPE type) {
        this.mRelayType = type;
    }

    @Override
    public void onLogin(BLLoginResult result) {
        // These values are read at connect time by generateHead and sendInit, so a login after a
        // link is open only reaches the server on that link's next connect.
        this.setUserId(result.getUserid());
        this.setLoginSession(result.getLoginsession());
        BLCommonTools.debug("onLogin userId: " + this.mUserId);
    }

    /**
     * 生成请求HTTP头
     *
     * @return 返回Map类型的头
     */
    public Map<String, String> generateHead(Map<String, String> params) {
        // Base headers go in first; keys in params are put afterwards and so replace any base
        // header with the same name.
        Map<String, String> map = new HashMap<>();
        map.put("userid", this.mUserId);
        map.put("loginsession", this.mLoginSession);
        map.put("licenseid", this.mLicenseId);
        map.put("language", BLCommonTools.getLanguage());
        map.put("Origin", BLSWebSocketUrlApi.DOMAIN);
        // Built from the user id and the current millisecond: for example, user u1 at 1000 ms
        // gives "u1-1000". With no login the id starts with "null".
        map.put("messageId", mUserId + "-" + System.currentTimeMillis());
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // A null value in params throws NullPointerException here, before any header map
                // is returned.
                map.put(key, Objects.requireNonNull(params.get(key)));
            }
        }
        // the login session is kept out of the log
        Map<String, String> logMap = new HashMap<>(map);
        logMap.remove("loginsession");
        BLCommonTools.debug("http header: " + BLJSON.toJSONString(logMap, true));
        return map;
    }

    /**
     * 获取上下文句柄
     * @return Application
     */
    public Application getApplication(){
        return this.mApplication;
    }
}
