/*
 * Holds the process-wide websocket state: license, user id and session, relay type, HTTP timeout,
 * the Application, every client made by createLink and one shared singleton client. init has to
 * run before links are opened, because clients read the Application and relay type from here when
 * they check the network and connect. onLogin fills the user id and session, which generateHead
 * puts into each handshake header and which clients put into their init message. The client map is
 * keyed by each client's hashCode, and destroyLink and destroyAllLink work on it.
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

/**
 * 网络请求层
 * <p>
 */
public class BLSWebSocketImpl implements BLAccountLoginListener {

    /**
     * Null until onLogin or a setter fills it; while it is null, generateHead puts a null userid
     * header and a messageId beginning with null-.
     */
    public String mUserId = null;
    public String mLoginSession = null;
    public String mLicenseId = null;

    /**
     * Default 10000; init replaces it only with a positive value.
     */
    public int mHttpTimeout = 10000;

    /**
     * 已创建client的map
     */
    public Map<Integer, BLSWebSocketClient> mClientMap = new HashMap<>();

    /**
     * 云模式
     */
    public BLSWebSocketConstants.RELAY_TYPE mRelayType = BLSWebSocketConstants.RELAY_TYPE.SINGLE;

    /**
     * app application
     */
    public Application mApplication = null;

    /**
     * Shared client returned by getLinkSingleton. It is not stored in mClientMap, so destroyLink
     * cannot reach it and destroyAllLink finishes it separately.
     */
    public BLSWebSocketClient mLinkSingleton = null;

    /**
     * instance
     */
    public static volatile BLSWebSocketImpl instance;

    /**
     * get instance
     */
    public static final BLSWebSocketImpl getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance. The second check inside the lock stops two threads that both saw
        // null from creating two instances.
        if (instance == null) {
            synchronized (BLSWebSocketImpl.class) {
                if (instance == null) {
                    instance = new BLSWebSocketImpl();
                }
            }
        }
        return instance;
    }


    /***************************init*********************************/

    /**
     * init
     */
    public BLSWebSocketImpl init(Application app, String currentLicenseId, String domain, BLSWebSocketConstants.RELAY_TYPE defaultType, int httpTimeout) {
        setLicenseId(currentLicenseId);// 云平台分配的key
        setRelayType(defaultType);
        mApplication = app;
        // A timeout of 0 or less keeps the current value; this is how the shorter overloads keep
        // the default.
        if (httpTimeout > 0) {
            setHttpTimeout(httpTimeout);
        }
        // Hands license and domain to the URL API, whose GET_URL and DOMAIN values are read by
        // getUrl, by generateHead and by the clients' network check.
        BLSWebSocketUrlApi.init(currentLicenseId, domain);
        return this;
    }

    public BLSWebSocketImpl init(Application app, String currentLicenseId, String domain, BLSWebSocketConstants.RELAY_TYPE defaultType) {
        return init(app, currentLicenseId, domain, defaultType, 0);
    }

    public BLSWebSocketImpl init(Application app, String currentLicenseId, String domain) {
        return init(app, currentLicenseId, domain, BLSWebSocketConstants.RELAY_TYPE.SINGLE, 0);
    }

    /***************************封装的简单方法*********************************/

    /**
     * 获取http或者webSocket地址
     */
    public ResultWssUrl getUrl() {
        // Posts a null body to the GET_URL endpoint through the helper and returns its result,
        // typed as ResultWssUrl, directly to the caller.
        return new BLProductHttpReqHelper<>(ResultWssUrl.class).post(BLSWebSocketUrlApi.GET_URL(), null);
    }

    /**
     * 创建一个WebSocket实例
     *
     * @param url
     * @param callback
     * @return
     */
    public BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback callback) {
        return createLink(url, BLSWebSocketClient.HEARTBEAT_TIME_DEFAULT, callback);
    }

    public BLSWebSocketClient createLink(@NonNull String url, int heartbeat, BLSWebSocketCallback callback) {
        // Client init only schedules the first attempt, about 500 ms later, so the client comes
        // back before it is open.
        BLSWebSocketClient client = new BLSWebSocketClient().init(url, heartbeat, callback);
        // Keyed by the client's hashCode, the value callers pass back to destroyLink.
        mClientMap.put(client.hashCode(), client);
        return client;
    }

    public BLSWebSocketClient getLinkSingleton(@NonNull String url, int heartbeat, BLSWebSocketCallback callback) {
        // 单例模式
        if (mLinkSingleton != null) {
            // A cached client that is closed or still mid-handshake is finished and replaced. An
            // open one is returned as it is, and the url, heartbeat and callback given to this
            // call are ignored.
            if (!mLinkSingleton.isOpen()) {
                mLinkSingleton.finish();
                mLinkSingleton = new BLSWebSocketClient().init(url, heartbeat, callback);
            }
        } else {
            mLinkSingleton = new BLSWebSocketClient().init(url, heartbeat, callback);
        }

        return mLinkSingleton;
    }

    public BLSWebSocketClient getLinkSingleton(@NonNull String url, BLSWebSocketCallback callback) {
        return getLinkSingleton(url, BLSWebSocketClient.HEARTBEAT_TIME_DEFAULT, callback);
    }

    /**
     * 销毁一个WebSocket实例
     */
    public boolean destroyLink(int hashcode) {
        // An unknown key logs an error and returns false; a key mapped to null returns true and is
        // not removed.
        if (!mClientMap.containsKey(hashcode)) {
            BLCommonTools.error("no websocket found.");
            return false;
        }

        BLSWebSocketClient client = mClientMap.get(hashcode);
        if (client != null) {
            client.finish();
            mClientMap.remove(hashcode);
        }

        return true;
    }

    /**
     * 销毁所有WebSocket实例
     */
    public void destroyAllLink() {
        for (Map.Entry<Integer, BLSWebSocketClient> entry : mClientMap.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().finish();
            }
        }

        // The map is cleared once after the loop rather than by removing entries while iterating
        // over entrySet.
        mClientMap.clear();

        // The singleton is finished but the field keeps the instance, so the next getLinkSingleton
        // finds it not open and replaces it.
        if (mLinkSingleton != null) {
            mLinkSingleton.finish();
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getLoginSession() {
        return mLoginSession;
    }

    public void setLoginSession(String mLoginSession) {
        this.mLoginSession = mLoginSession;
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    public void setLicenseId(String mLicenseId) {
        this.mLicenseId = mLicenseId;
    }

    public int getHttpTimeout() {
        return mHttpTimeout;
    }

    public void setHttpTimeout(int mHttpTimeout) {
        this.mHttpTimeout = mHttpTimeout;
    }

    public Map<Integer, BLSWebSocketClient> getClientMap() {
        return mClientMap;
    }

    public BLSWebSocketConstants.RELAY_TYPE getRelayType() {
        return mRelayType;
    }

    public void setRelayType(BLSWebSocketConstants.RELAY_TYPE type) {
        mRelayType = type;
    }

    @Override
    public void onLogin(BLLoginResult result) {
        // Each login overwrites these values. An already open connection keeps the header it was
        // created with and picks up new values only on its next connect and init message.
        setUserId(result.getUserid());
        setLoginSession(result.getLoginsession());
        BLCommonTools.debug("onLogin userId: " + mUserId);
    }

    /**
     * Builds the handshake headers for a client connection from the stored identity, the language
     * and the domain. extraHeaders are applied last, so a key such as relayrule adds to or
     * overrides the defaults. A null value inside extraHeaders throws NullPointerException from
     * requireNonNull.
     */
    public Map<String, String> generateHead(Map<String, String> extraHeaders) {
        Map<String, String> head = new HashMap<>();
        head.put("userid", mUserId);
        head.put("loginsession", mLoginSession);
        head.put("licenseid", mLicenseId);
        head.put("language", BLCommonTools.getLanguage());
        head.put("Origin", BLSWebSocketUrlApi.DOMAIN);
        // Example: user id u1 with currentTimeMillis 1000 gives messageId u1-1000.
        head.put("messageId", mUserId + "-" + System.currentTimeMillis());

        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            for (String key : extraHeaders.keySet()) {
                head.put(key, Objects.requireNonNull(extraHeaders.get(key)));
            }
        }

        // session is masked in the log output
        Map<String, String> logHead = new HashMap<>(head);
        logHead.put("loginsession", "***");
        BLCommonTools.debug("http header: " + BLJSON.toJSONString(logHead, true));

        return head;
    }

    public Application getApplication() {
        return mApplication;
    }

}
