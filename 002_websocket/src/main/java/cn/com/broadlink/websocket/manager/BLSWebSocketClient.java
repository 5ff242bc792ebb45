/*
 * Keeps one WebSocket link to a server alive. It connects on timer threads, sends an init message
 * once the socket opens, starts periodic pings after the server accepts init, and passes other
 * server messages to a callback. Failure paths meet in reConnectServiceTimer, which drops the
 * socket and the heartbeat and schedules doReconnect after either 100 ms or the reconnect
 * interval. doReconnect checks network and DNS reachability and, if both pass, builds a fresh
 * socket with headers from the shared BLSWebSocketImpl. The current socket and the two timers are
 * shared across the timer threads and the socket's own thread; finish stops all three.
 */
package cn.com.broadlink.websocket.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.BLSWebSocketImpl;
import cn.com.broadlink.websocket.bean.ParamWssBase;
import cn.com.broadlink.websocket.bean.ParamWssInit;
import cn.com.broadlink.websocket.bean.ResultWssBase;
import cn.com.broadlink.websocket.constant.BLSWebSocketUrlApi;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The lint suppression covers formatLog, which formats with the default locale.
 */
@SuppressLint("DefaultLocale")
public final class BLSWebSocketClient {

    /**
     * 默认每5s重连一次
     */
    public static final int RECONNECT_TIME_DEFAULT = 1000 * 5;

    /**
     * 默认每30s发一次心跳包
     */
    public static final int HEARTBEAT_TIME_DEFAULT = 1000 * 30;

    /**
     * 服务端地址
     */
    public               String                 mUrl             = null;
    /**
     * 重连间隔, 单位毫秒, 小于0则不会重连
     */
    public               int                    mReConnectTimeInMs   = RECONNECT_TIME_DEFAULT;
    /**
     * 重连定时器
     */
    public               Timer                  mReConnectTimer      = null;
    /**
     * 心跳包间隔, 单位毫秒, 小于0则不会发送心跳包
     */
    public               int                    mHeartBeatTimeInMs   = HEARTBEAT_TIME_DEFAULT;
    /**
     * 发送心跳包定时器
     */
    public               Timer                  mHeartBeatTimer      = null;
    /**
     * 回调
     */
    public               BLSWebSocketCallback   mCallback        = null;
    /**
     * WebScoket客户端
     */
    public               MyWebSocketClient      mWebSocketClient = null;

    /**
     * 创建ws
     */
    private synchronized void createWebSocketClient(String relayRule) {
        // already created
        if (this.mWebSocketClient != null) {
            return;
        }

        // The flag is static, so this turns off the Java-WebSocket library's debug output for
        // every socket in the process.
        WebSocketImpl.DEBUG = false;

        URI uri = null;
        try {
            // A malformed URL schedules the interval reconnect; uri then stays null, so the method
            // returns below without a socket.
            uri = new URI(this.mUrl);
        } catch (URISyntaxException e) {
            this.reConnectService();
            e.printStackTrace();
        }

        if (uri == null) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("relayrule", relayRule);
        // The relay rule travels as an extra header next to the login headers, and generateHead
        // reads the credentials as they are at this moment.
        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(map);
        this.mWebSocketClient = new MyWebSocketClient(uri, headMap);
        try {
            // This blocks the calling timer thread until the handshake ends. onOpen then sends
            // init.
            this.mWebSocketClient.connectBlocking();
        } catch (InterruptedException e) {
            // An interrupted connect is treated like a failed one and retried after the reconnect
            // interval.
            this.reConnectService();
            e.printStackTrace();
        }
    }

    /**
     * 发送init
     */
    private void sendInit() {
        try {
            if (this.mWebSocketClient != null) {
                JSONObject param = new JSONObject();
                // The relay type is sent again in the init body, read fresh from the singleton,
                // with the current session and user id in the scope.
                param.put("relayrule", BLSWebSocketImpl.getInstance().getRelayType().toString());
                ParamWssInit.ScopeBean scope = new ParamWssInit.ScopeBean();
                scope.setLoginsession(BLSWebSocketImpl.getInstance().getLoginSession());
                scope.setUserid(BLSWebSocketImpl.getInstance().getUserId());
                ParamWssInit initBean = new ParamWssInit(null, "init", param);
                initBean.setScope(scope);
                this.mWebSocketClient.send(BLJSON.toJSONString(initBean));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to send retries after 100 ms rather than after the normal interval.
            this.reConnectServiceNow();
        }
    }

    /**
     * 发送心跳包
     */
    private void sendHeartBeat() {
        try {
            if (this.mWebSocketClient != null) {
                // A ping is a base message with type "ping" and no params; the server's "pingk"
                // replies are ignored in onMessage.
                this.mWebSocketClient.send(BLJSON.toJSONString(new ParamWssBase(null, "ping", (JSONObject) null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.reConnectServiceNow();
        }
    }

    /**
     * 销毁
     */
    private void destroyWebSocketClient() {
        if (this.mWebSocketClient != null) {
            BLSWebSocketImpl.getInstance().getClientMap().remove(this.mWebSocketClient.hashCode());
            this.mWebSocketClient.close();
            this.mWebSocketClient = null;
        }
    }

    /**
     * 立即重连WebSocket服务
     */
    private void reConnectServiceNow() {
        // 100 ms stands for an immediate retry. Unless the interval is also 100, it takes the
        // branch that cancels and replaces any pending reconnect.
        this.reConnectServiceTimer(100);
    }

    /**
     * 按照设置的时间重连WebSocket服务
     */
    private void reConnectService() {
        this.reConnectServiceTimer(this.mReConnectTimeInMs);
    }

    /**
     * 重连WebSocket服务
     *
     * @param timeDelay 延时多久重连, 单位毫秒, 小于0则不会重连
     */
    private void reConnectServiceTimer(int timeDelay) {
        // Every path drops the current socket and stops pings first, so a connection being
        // replaced never keeps sending.
        this.destroyWebSocketClient();
        if (this.mHeartBeatTimer != null) {
            this.mHeartBeatTimer.cancel();
            this.mHeartBeatTimer = null;
        }

        // Comparing the delay with the interval tells which caller this is. An interval call obeys
        // the "0 or less means never" rule and does not stack on a pending timer, while a 100 ms
        // call cancels the pending timer and goes ahead. Example: with interval 5000 and a timer
        // pending, reConnectService returns, but reConnectServiceNow replaces the timer with a 100
        // ms one.
        if (timeDelay == this.mReConnectTimeInMs) {
            if (this.mReConnectTimeInMs <= 0) {
                BLCommonTools.debug(this.formatLog("reconnect time <= 0, so we won't reconnect ---------> " + this.mReConnectTimeInMs));
                return;
            }
            if (this.mReConnectTimer != null) {
                BLCommonTools.debug(this.formatLog("reconnect timer already scheduled, wait"));
                return;
            }
        } else if (this.mReConnectTimer != null) {
            this.mReConnectTimer.cancel();
        }

        BLCommonTools.debug(this.formatLog("try reconnect timer start"));
        // Each schedule creates a new Timer, so each attempt runs on its own thread; the old timer
        // is cancelled above or in doReconnect.
        this.mReConnectTimer = new Timer();
        this.mReConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BLSWebSocketClient.this.doReconnect();
            }
        }, timeDelay);
    }

    /**
     * 执行重连
     */
    private void doReconnect() {
        this.destroyWebSocketClient();
        // This runs on the reconnect timer's own thread. Cancelling that timer from inside its
        // task lets this run finish, and clearing the field lets the next failure schedule a new
        // attempt.
        if (this.mReConnectTimer != null) {
            this.mReConnectTimer.cancel();
            this.mReConnectTimer = null;
        }
        try {
            // A failed check retries at the interval, so with an interval of 0 or less a link that
            // started offline stops trying.
            if (!this.checkNetwork()) {
                BLCommonTools.debug(this.formatLog("internet not accessible, try later"));
                this.reConnectService();
                return;
            }
            BLCommonTools.debug(this.formatLog("reconnect executed"));
            // The relay type is read now, so a setRelayType call takes effect on the next connect.
            this.createWebSocketClient(BLSWebSocketImpl.getInstance().getRelayType().toString());
        } catch (Exception e) {
            e.printStackTrace();
            this.reConnectService();
        }
    }

    /**
     * 开始心跳
     */
    private void startHeartBeat() {
        // 0 or less turns pings off, as init allows.
        if (this.mHeartBeatTimeInMs <= 0) {
            BLCommonTools.debug(this.formatLog("heartbeat won't send, because heartbeat time <= 0 ------->" + this.mHeartBeatTimeInMs));
            return;
        }

        // This guard makes repeated successful inits harmless: a second "initk" finds the timer
        // set and adds no second schedule.
        if (this.mHeartBeatTimer != null) {
            BLCommonTools.debug(this.formatLog("heartbeat already scheduled"));
            return;
        }

        BLCommonTools.debug(this.formatLog("heartbeat start"));
        this.mHeartBeatTimer = new Timer();
        // The first ping goes one second after init succeeds, then one every mHeartBeatTimeInMs
        // with a fixed delay; for example, 30000 gives pings at about 1 s, 31 s and 61 s.
        this.mHeartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BLSWebSocketClient.this.sendHeartBeat();
            }
        }, 1000, this.mHeartBeatTimeInMs);
    }

    /**
     * 格式化日志
     */
    private String formatLog(String logStr) {
        // The number is this wrapper's hashCode, which is also its key in the singleton's client
        // map, so log lines can be matched to destroyLink ids.
        return String.format("WebSocket[%d]: %s", this.hashCode(), logStr);
    }

    /**
     * 检查是否能够连接上网络
     *
     * @return true 表示已经连上, false表示未连上
     */
    private boolean checkNetwork() {
        Application application = BLSWebSocketImpl.getInstance().getApplication();
        // Without an Application from BLSWebSocketImpl.init, this check always fails.
        if (application == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The host is the configured domain with any http or https prefix removed; a failed DNS
        // lookup counts as no network.
        String[] ipList = this.parseHostGetIPAddress(BLSWebSocketUrlApi.DOMAIN.replace("https://", "").replace("http://", ""));

        // Passes only when the host resolves and either the active network is connected or the
        // phone reports a UMTS network type.
        return ((networkInfo != null && networkInfo.isConnected()) || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) && ipList != null;
    }

    /**
     * 解析服务地址为IP
     *
     * @param hostName 服务地址
     * @return 返回IP地址列表
     */
    private String[] parseHostGetIPAddress(String hostName) {
        String[] ipAddress = null;
        try {
            InetAddress[] address = InetAddress.getAllByName(hostName);

            if (address != null && address.length > 0) {
                ipAddress = new String[address.length];

                for (int i = 0; i < address.length; i++) {
                    ipAddress[i] = address[i].getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            // An unresolvable host and an empty lookup result both come back as null.
            return null;
        }
        return ipAddress;
    }

    /**
     * 初始化
     *
     * @param url           服务端地址
     * @param heartBeatInMs 心跳包时间间隔, 单位毫秒, 小于0不发送
     * @param callback      回调接口
     * @return this
     */
    public BLSWebSocketClient init(@NonNull String url, int heartBeatInMs, BLSWebSocketCallback callback) {
        // An empty URL leaves the client without a socket or timers; it is still returned, and
        // createLink still registers it.
        if (TextUtils.isEmpty(url)) {
            return this;
        }

        // For example, 500 becomes 1000, while 0 or a negative value is kept and later turns pings
        // off.
        if (heartBeatInMs > 0 && heartBeatInMs < 1000) {
            BLCommonTools.error("WebSocket: heartbeat too small, use 1000");
            heartBeatInMs = 1000;
        }

        this.mHeartBeatTimeInMs = heartBeatInMs;
        this.mCallback = callback;
        this.mUrl = url;
        // The first connect goes through the reconnect path about 100 ms later on a timer thread,
        // so this method never blocks on the network.
        this.reConnectServiceNow();

        return this;
    }

    /**
     * 发送数据
     */
    public void send(ParamWssBase object) throws Exception {
        try {
            // When the socket is missing or not open, the message is dropped and a reconnect
            // starts after 100 ms, with no exception to tell the caller.
            if (this.mWebSocketClient != null && this.mWebSocketClient.isOpen()) {
                this.mWebSocketClient.send(BLJSON.toJSONString(object));
            } else {
                this.reConnectServiceNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.reConnectServiceNow();
            // After the reconnect is scheduled the exception is rethrown, so the caller learns
            // this message was not sent.
            throw e;
        }
    }

    /**
     * 销毁
     */
    public void finish() {
        this.destroyWebSocketClient();
        // Both timers are cancelled after the socket is dropped, so no pending reconnect or ping
        // can revive the link.
        if (this.mReConnectTimer != null) {
            this.mReConnectTimer.cancel();
            this.mReConnectTimer = null;
        }
        if (this.mHeartBeatTimer != null) {
            this.mHeartBeatTimer.cancel();
            this.mHeartBeatTimer = null;
        }
    }

    public int getReConnectTimeInMs() {
        return mReConnectTimeInMs;
    }

    public MyWebSocketClient getWebSocketClient(){
        return this.mWebSocketClient;
    }

    public BLSWebSocketClient setReConnectTimeInMs(int timeInMs) {
        this.mReConnectTimeInMs = timeInMs;
        return this;
    }

    public int getHeartBeatTimeInMs() {
        return mHeartBeatTimeInMs;
    }

    /**
     * WebSocket客户端
     */
    private final class MyWebSocketClient extends WebSocketClient {

        public MyWebSocketClient(URI serverUrl, Map<String, String> headers) {
            super(serverUrl, headers);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            BLCommonTools.debug(BLSWebSocketClient.this.formatLog("onOpen: " + this.getURI()));
            // Init is sent on every open, including each reconnect, so the server gets the current
            // credentials each time.
            BLSWebSocketClient.this.sendInit();
        }

        @Override
        public void onMessage(String message) {
            BLCommonTools.debug(BLSWebSocketClient.this.formatLog("onMessage:" + message));
            ResultWssBase result = BLJSON.parseObject(message, ResultWssBase.class);
            if (BLSWebSocketClient.this.mCallback == null || result == null) {
                return;
            }
            // "initk" answers init and starts pings only on success, "pingk" answers a ping and is
            // dropped, and every other type goes to onReceive.
            switch (result.getMsgtype()) {
                case "initk":
                    BLSWebSocketClient.this.mCallback.onInit(result);
                    if (result.succeed()) {
                        BLSWebSocketClient.this.startHeartBeat();
                    }
                    break;
                case "pingk":
                    break;
                default:
                    BLSWebSocketClient.this.mCallback.onReceive(result);
                    break;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            BLCommonTools.debug(BLSWebSocketClient.this.formatLog("onClose->code:" + code + ", reason:" + reason + ", remote:" + remote));
            // A socket that was replaced, by a newer socket or a pending reconnect, no longer
            // speaks for this client.
            if (BLSWebSocketClient.this.mWebSocketClient != this && (BLSWebSocketClient.this.mWebSocketClient != null || BLSWebSocketClient.this.mReConnectTimer != null)) {
                return;
            }
            // These codes reconnect after 100 ms and the network check, even when the reconnect
            // interval is 0 or less. Any other code ends the client for good and reports onClose.
            if (code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.PROTOCOL_ERROR || code == CloseFrame.NEVER_CONNECTED) {
                BLSWebSocketClient.this.reConnectServiceNow();
            } else {
                // finish cancels the timers, so no reconnect follows; only on this path does the
                // callback hear the close code.
                BLSWebSocketClient.this.finish();
                if (BLSWebSocketClient.this.mCallback != null) {
                    BLSWebSocketClient.this.mCallback.onClose(code, reason, remote);
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            BLCommonTools.debug(BLSWebSocketClient.this.formatLog("onError->" + ex.toString()));
            // Every error reconnects in the same way as the codes in onClose.
            BLSWebSocketClient.this.reConnectServiceNow();
        }
    }
}
