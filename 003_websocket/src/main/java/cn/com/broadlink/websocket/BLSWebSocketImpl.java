/*
 * Holds the process-wide WebSocket state: license, relay type, HTTP timeout, the logged-in user's
 * ID and session, and a map of open clients keyed by their hashCode. init stores the configuration
 * and passes the license and domain to BLSWebSocketUrlApi, and getUrl then asks the server for an
 * address with a POST. createLink builds and registers clients, which destroyLink and
 * destroyAllLink later finish and remove. onLogin fills the identity fields that generateHead and
 * the message beans read, so those values are null until login or the setters run.
 */
package cn.com.broadlink.websocket;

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
     * volatile so that the double-checked locking in getInstance hands a fully built object to
     * other threads.
     */
    public static volatile BLSWebSocketImpl instance = null;
    public Map<Integer, BLSWebSocketClient> mClientMap;

    public int      mHttpTimeout;
    public String   mUserId;
    public String   mLoginSession;
    public String   mLicenseId;
    public BLSWebSocketConstants.RELAY_TYPE mRelayType;

    public static final BLSWebSocketImpl getInstance() {
        // The unlocked check keeps later calls cheap; the second check inside the lock stops two
        // threads that both saw null from each creating an instance.
        if (null == instance) {
            synchronized (BLSWebSocketImpl.class) {
                if (null == instance) {
                    instance = new BLSWebSocketImpl();
                }
            }
        }
        return instance;
    }

    public BLSWebSocketImpl() {
        // Default HTTP timeout, kept until init or setHttpTimeout supplies another value.
        mHttpTimeout = 10000;
        mUserId = null;
        mLoginSession = null;
        mLicenseId = null;
        mClientMap = new HashMap<>();
        mRelayType = BLSWebSocketConstants.RELAY_TYPE.SINGLE;
    }


    /**
     * 初始化
     */
    public BLSWebSocketImpl init(String licenseId, String domainUrl, BLSWebSocketConstants.RELAY_TYPE type) {
        // Passing 0 means the timeout branch in the four-argument init is skipped.
        return init(licenseId, domainUrl, type, 0);
    }

    public BLSWebSocketImpl init(String licenseId, String domainUrl) {
        return init(licenseId, domainUrl, BLSWebSocketConstants.RELAY_TYPE.SINGLE);
    }

    /**
     * 初始化，httpTimeout大于0时才设置超时
     */
    public BLSWebSocketImpl init(String licenseId, String domainUrl, BLSWebSocketConstants.RELAY_TYPE type, int httpTimeout) {
        setLicenseId(licenseId);
        setRelayType(type);
        // Example: init(id, domain, SINGLE, 5000) sets 5000, while 0 or -1 leaves the previous
        // value, 10000 on a fresh instance.
        if (httpTimeout > 0) {
            setHttpTimeout(httpTimeout);
        }
        BLSWebSocketUrlApi.init(licenseId, domainUrl);
        return this;
    }

    /**
     * 获取可用websocket地址
     */
    public ResultWssUrl getUrl() {
        BLProductHttpReqHelper<Object, ResultWssUrl> helper = new BLProductHttpReqHelper<>(ResultWssUrl.class);
        // The request body is null; the result is whatever the helper parses into ResultWssUrl
        // from the response.
        return helper.post(BLSWebSocketUrlApi.GET_URL(), null);
    }

    /**
     * 创建连接，并存入到列表里。
     */
    public BLSWebSocketClient createLink(@NonNull String url, BLSWebSocketCallback webSocketCallback) {
        return createLink(url, BLSWebSocketClient.HEARTBEAT_TIME_DEFAULT, webSocketCallback);
    }

    /**
     * 创建连接，并存入到列表里，以hashCode作为ID。
     */
    public BLSWebSocketClient createLink(@NonNull String url, int heartbeat, BLSWebSocketCallback webSocketCallback) {
        BLSWebSocketClient socketClient = new BLSWebSocketClient().init(url, heartbeat, webSocketCallback);
        // The object's hashCode becomes the link ID; a second client with the same hashCode would
        // replace the first entry in the map.
        mClientMap.put(socketClient.hashCode(), socketClient);
        return socketClient;
    }

    /**
     * 根据ID销毁
     */
    public boolean destroyLink(@NonNull int webSocketID) {
        // Unknown IDs are reported with false and leave the map untouched.
        if (!mClientMap.containsKey(webSocketID)) {
            BLCommonTools.error("no websocket found.");
            return false;
        }
        BLSWebSocketClient socketClient = mClientMap.get(webSocketID);
        if (socketClient != null) {
            // finish runs before the entry is removed, so the client is closed while it is still
            // listed.
            socketClient.finish();
            mClientMap.remove(webSocketID);
        }
        return true;
    }

    /**
     * 销毁全部
     */
    public void destroyAllLink() {
        for (Map.Entry<Integer, BLSWebSocketClient> map : mClientMap.entrySet()) {
            // Every client is finished first and the map is then cleared in one step, so no
            // entries are removed during iteration.
            map.getValue().finish();
        }
        mClientMap.clear();
    }

    public Map<String, String> generateHead(Map<String, String> param) {
        Map<String, String> header = new HashMap<>();
        // Identity headers come from the login state, so they are null before onLogin or the
        // setters have run.
        header.put("userid", getUserId());
        header.put("loginsession", getLoginSession());
        header.put("licenseid", getLicenseId());
        header.put("language", BLCommonTools.getLanguage());
        header.put("Origin", BLSWebSocketUrlApi.DOMAIN);
        // Example: user ID 42 at time 1000 gives the message ID 42-1000.
        header.put("messageId", getUserId() + "-" + System.currentTimeMillis());
        if (param != null && !param.isEmpty()) {
            for (String key : param.keySet()) {
                // Caller entries are put after the defaults, so a key such as language in param
                // replaces the default value; a null value makes requireNonNull throw
                // NullPointerException.
                header.put(key, Objects.requireNonNull(param.get(key)));
            }
        }
        // session is masked in the logged copy
        Map<String, String> logged = new HashMap<>(header);
        logged.put("loginsession", "***");
        BLCommonTools.debug("http header: " + BLJSON.toJSONString(logged, true));
        return header;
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

    public void setRelayType(BLSWebSocketConstants.RELAY_TYPE mRelayType) {
        this.mRelayType = mRelayType;
    }

    @Override
    public void onLogin(BLLoginResult result) {
        // Only the user ID and session are taken from the result; the license and relay type stay
        // as init set them.
        setUserId(result.getUserid());
        setLoginSession(result.getLoginsession());
        BLCommonTools.debug("onLogin userId: " + getUserId());
    }

}
