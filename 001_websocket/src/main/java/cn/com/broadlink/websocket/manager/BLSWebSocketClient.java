/*
 * Manages one reconnecting WebSocket connection. init stores the url, heartbeat and callback and
 * schedules a first attempt after 500 ms on a Timer thread. doReconnect then checks the network
 * and calls createWebSocketClient, and the inner MyWebSocketClient drives the rest from library
 * callbacks. On open the client sends an init message. An initk reply goes to the callback and, on
 * success, starts a periodic ping. Send failures, errors and abnormal closes schedule another
 * attempt, while other closes call finish and report to the callback. The reconnect and heartbeat
 * timers are shared fields that each path checks or cancels before scheduling.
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
 * WebSocket Manager
 * <p>
 */
@SuppressLint("DefaultLocale")
public final class BLSWebSocketClient {
    /**
     * 默认重连时间 5s
     */
    public static final int RECONNECT_TIME_DEFAULT = 5 * 1000;
    /**
     * 默认心跳时间 30s
     */
    public static final int HEARTBEAT_TIME_DEFAULT = 30 * 1000;
    /**
     * Delay for ordinary retries. A value of 0 or less disables them, but the 500 ms immediate
     * retries still run.
     */
    public int mReConnectTimeInMs = RECONNECT_TIME_DEFAULT;
    public int mHeartBeatTimeInMs = HEARTBEAT_TIME_DEFAULT;
    public BLSWebSocketCallback mCallback;
    public String mUrl;

    /**
     * Replaced on every connection attempt. It is volatile because timer threads and the library's
     * socket threads both read and write it.
     */
    public volatile MyWebSocketClient mWebSocketClient;
    public Timer mReConnectTimer, mHeartBeatTimer;
    /**
     * Set false before each connect and true only in onOpen; send refuses to write while it is
     * false.
     */
    public volatile boolean mIsOpen = false;

    private boolean createWebSocketClient(String rule) {
        // A socket that is open or still connecting is kept and true is returned, so repeated
        // reconnect triggers do not open a second connection.
        if (mWebSocketClient != null && (mWebSocketClient.isOpen() || mWebSocketClient.isConnecting())) {
            BLCommonTools.debug(formatLog("client is running, skip creation"));
            return true;
        }
        WebSocketImpl.DEBUG = false;
        URI url;
        try {
            url = new URI(mUrl);
            Map<String, String> params = new HashMap<>();
            params.put("relayrule", rule);
            // The relay rule travels as an extra handshake header, which generateHead merges with
            // the identity headers.
            Map<String, String> header = BLSWebSocketImpl.getInstance().generateHead(params);
            BLCommonTools.error(formatLog("client creating"));
            mWebSocketClient = new MyWebSocketClient(url, header);
            try {
                // open in callback
                mIsOpen = false;
                // connectBlocking waits on the calling timer thread until the handshake finishes
                // or fails. doReconnect ignores the returned value, so a retry after a failed
                // handshake depends on the callbacks and catch blocks here.
                return mWebSocketClient.connectBlocking();
            } catch (InterruptedException e) {
                // An interruption here, like an unparsable url below, schedules a retry at the
                // normal delay.
                reConnectService();
                e.printStackTrace();
            }
            return false;
        } catch (URISyntaxException e) {
            reConnectService();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * send初始化连接 on callback
     */
    private void sendInit() {
        try {
            if (mWebSocketClient != null) {
                JSONObject data = new JSONObject();
                // Relay type, session and user id are read from the impl at send time, so values
                // set by a later login reach the next connection.
                data.put("relayrule", BLSWebSocketImpl.getInstance().getRelayType().toString());
                ParamWssInit.ScopeBean scope = new ParamWssInit.ScopeBean();
                scope.setLoginsession(BLSWebSocketImpl.getInstance().getLoginSession());
                scope.setUserid(BLSWebSocketImpl.getInstance().getUserId());
                ParamWssInit param = new ParamWssInit(null, "init", data);
                param.setScope(scope);
                mWebSocketClient.send(BLJSON.toJSONString(param));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectServiceNow();
        }

    }

    /**
     * 发送心跳消息
     */
    private void sendHeartBeat() {
        try {
            if (mWebSocketClient != null) {
                mWebSocketClient.send(BLJSON.toJSONString(new ParamWssBase(null, "ping", (JSONObject) null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectServiceNow();
        }
    }

    /**
     * 销毁client
     */
    private void destroyWebSocketClient() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
    }

    /***************************private 可能抛出异常的方法*********************************/

    /**
     * 立刻开始重连
     */
    private void reConnectServiceNow() {
        // The 500 ms delay normally differs from the configured one, so it takes the
        // cancel-and-reschedule branch of reConnectServiceTimer.
        reConnectServiceTimer(500);
    }

    /**
     * 定时重连
     */
    private void reConnectService() {
        reConnectServiceTimer(mReConnectTimeInMs);
    }

    /**
     * 定时重连
     */
    private void reConnectServiceTimer(int mReConnectTimeInMs) {
        // The heartbeat stops while a reconnect is pending. Clearing the field lets startHeartBeat
        // schedule it again after the next successful initk.
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
        // The parameter shadows the field; this.mReConnectTimeInMs is the configured delay. A
        // different delay, such as the 500 ms immediate retry, replaces any pending timer. The
        // configured delay is skipped when it is disabled or when a timer is already pending.
        // Example: with 5000 configured, an error schedules a 500 ms attempt; a send failure in
        // the meantime calls reConnectService, finds that timer pending and returns.
        if (mReConnectTimeInMs != this.mReConnectTimeInMs) {
            if (mReConnectTimer != null) {
                mReConnectTimer.cancel();
            }
        } else {
            if (this.mReConnectTimeInMs <= 0) {
                BLCommonTools.debug(formatLog("reconnect time <= 0, so we won't reconnect ---------> " + this.mReConnectTimeInMs));
                return;
            }
            if (mReConnectTimer != null) {
                BLCommonTools.debug(formatLog("reconnect timer already scheduled, wait"));
                return;
            } else {
                BLCommonTools.debug(formatLog("try reconnect timer start"));
            }
        }

        mReConnectTimer = new Timer();
        mReConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doReconnect();
            }
        }, mReConnectTimeInMs);
    }

    private void doReconnect() {
        // Clearing the field first lets the retries below schedule a new timer instead of stopping
        // at the already-scheduled check.
        if (mReConnectTimer != null) {
            mReConnectTimer.cancel();
            mReConnectTimer = null;
        }

        try {
            // Without network or DNS the attempt is postponed by the configured delay; if that
            // delay is 0 or less, no further attempt is made.
            if (!checkNetwork()) {
                BLCommonTools.debug(formatLog("internet not accessible, try later"));
                reConnectService();
                return;
            }

            BLCommonTools.debug(formatLog("reconnect executed"));
            createWebSocketClient(BLSWebSocketImpl.getInstance().getRelayType().toString());
        } catch (Exception e) {
            e.printStackTrace();
            reConnectService();
        }
    }

    /**
     * 定时心跳
     */
    private void startHeartBeat() {
        if (mHeartBeatTimeInMs <= 0) {
            BLCommonTools.debug(formatLog("heartbeat won't send, because heartbeat time <= 0 ------->" + mHeartBeatTimeInMs));
            return;
        }

        if (mHeartBeatTimer != null) {
            BLCommonTools.debug(formatLog("heartbeat already scheduled"));
            return;
        }

        BLCommonTools.debug(formatLog("heartbeat start"));
        mHeartBeatTimer = new Timer();
        // The first ping goes after 1 s, then one every mHeartBeatTimeInMs on the timer's thread.
        // A send exception there switches to the reconnect path, which cancels this timer.
        mHeartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeat();
            }
        }, 1000, mHeartBeatTimeInMs);
    }

    private String formatLog(String content) {
        // Example: a client whose hashCode is 42 logs WebSocket[42]: heartbeat start, which ties
        // each log line to one client.
        return String.format("WebSocket[%d]: %s", hashCode(), content);
    }

    /**
     * True only when init supplied an Application, a network is active and connected or the
     * telephony network type is UMTS, and the DOMAIN host resolves. The DNS lookup blocks the
     * reconnect timer thread.
     */
    private boolean checkNetwork() {
        boolean isInternetWork = false;
        boolean isDnsWork = false;

        Application app = BLSWebSocketImpl.getInstance().getApplication();

        if (app == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // The http or https prefix is stripped, so only the host part is passed to InetAddress.
        if (parseHostGetIPAddress(BLSWebSocketUrlApi.DOMAIN.replace("https://", "").replace("http://", "")) != null) {
            isDnsWork = true;
        }

        if ((activeNetworkInfo != null
                && activeNetworkInfo.isConnected()) || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
            isInternetWork = true;
        }

        return isInternetWork && isDnsWork;
    }

    /**
     * Returns the textual addresses of host, or null when it cannot be resolved or resolves to
     * nothing; checkNetwork tests only for null.
     */
    private String[] parseHostGetIPAddress(String host) {
        String[] hostIps;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses != null && addresses.length > 0) {
                hostIps = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    hostIps[i] = addresses[i].getHostAddress();
                }
                return hostIps;
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }

    /***************************public 可直接调用的方法*********************************/

    /**
     * @param url               WebSocket地址(websocket url)
     * @param heartbeat         心跳发送时间(heartbeat time)
     * @param callback          WebSocket回调(callback)
     * @return 一个WebSocket
     */
    public synchronized BLSWebSocketClient init(@NonNull final String url, final int heartbeat, final BLSWebSocketCallback callback) {

        // An empty url leaves the client unconfigured and schedules nothing.
        if (TextUtils.isEmpty(url)) {
            return this;
        }

        // Values from 1 to 999 are raised to 1000, and 0 or negative values are kept, which
        // disables startHeartBeat. Example: 500 becomes 1000 and 30000 stays.
        if (heartbeat > 0 && heartbeat < 1000) {
            BLCommonTools.error("WebSocket: heartbeat too small, use 1000");
            this.mHeartBeatTimeInMs = 1000;
        } else {
            this.mHeartBeatTimeInMs = heartbeat;
        }

        mCallback = callback;
        mUrl = url;
        // The connection starts about 500 ms later on a timer thread, and init returns at once.
        reConnectServiceNow();
        return this;
    }

    /**
     * 发送object会被解析为json发送
     *
     * @param response
     * @return
     */
    public boolean send(final ParamWssBase response) throws Exception {

        // Returns false before onOpen and after a reconnect resets the flag. If the flag is set
        // but the socket has since closed, a normal-delay retry is scheduled and false is
        // returned. Write exceptions also schedule a retry and are rethrown.
        if (!mIsOpen) {
            BLCommonTools.debug(formatLog("client is not open yet, throw out."));
            return false;
        }

        boolean sendOK = false;
        try {
            if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
                mWebSocketClient.send(BLJSON.toJSONString(response));
                sendOK = true;
            } else {
                reConnectService();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectService();
            throw e;
        }
        return sendOK;
    }

    /**
     * 停止所有任务
     */
    public void finish() {
        if (mWebSocketClient != null) {
            BLSWebSocketImpl.getInstance().getClientMap().remove(mWebSocketClient.hashCode());
        }
        // Closing and dropping the socket, then cancelling both timers, leaves nothing scheduled,
        // and isOpen then returns false.
        destroyWebSocketClient();
        if (mReConnectTimer != null) {
            mReConnectTimer.cancel();
            mReConnectTimer = null;
        }

        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }

    }

    /**
     * @return 获取重连时间(ms)
     */
    public int getReConnectTimeInMs() {
        return mReConnectTimeInMs;
    }

    /**
     * @return 获取心跳时间(ms)
     */
    public int getHeartBeatTimeInMs() {
        return mHeartBeatTimeInMs;
    }


    /**
     * Checks the live socket rather than mIsOpen, so it is also false while a handshake is still
     * running.
     */
    public boolean isOpen() {
        return mWebSocketClient != null && mWebSocketClient.isOpen();
    }

    /**
     * @param reConnectTimeInMs 重连时间
     */
    public BLSWebSocketClient setReConnectTimeInMs(final int reConnectTimeInMs) {
        // Affects only later retries; a timer that is already scheduled keeps its delay.
        this.mReConnectTimeInMs = reConnectTimeInMs;
        return this;
    }

    public MyWebSocketClient getWebSocketClient() {
        return mWebSocketClient;
    }

    /**
     * A non-static inner class, so the library's callbacks reach the outer client's fields, timers
     * and callback.
     */
    private final class MyWebSocketClient extends WebSocketClient {
        public MyWebSocketClient(URI serverUri, Map<String, String> httpHeaders) {
            super(serverUri, httpHeaders);
        }

        @Override
        public void onOpen(ServerHandshake handShakeData) {
            BLCommonTools.debug(formatLog("onOpen: " + getURI()));
            // Set before sendInit, so send accepts messages from here on, even before the server's
            // initk reply arrives.
            mIsOpen = true;
            sendInit();
        }

        @Override
        public void onMessage(String message) {
            BLCommonTools.debug(formatLog("onMessage:" + message));
            ResultWssBase resultWssBase = BLJSON.parseObject(message, ResultWssBase.class);
            if (mCallback == null || resultWssBase == null) {
                return;
            }
            // Routes by msgtype: initk reports init and starts the heartbeat on success, pingk
            // heartbeat replies are dropped, and every other type goes to onReceive.
            switch (resultWssBase.getMsgtype()) {
                case "initk":
                    mCallback.onInit(resultWssBase);

                    if (resultWssBase.succeed()) {
                        startHeartBeat();
                    }
                    break;
                case "pingk":

                    break;
                default:
                    mCallback.onReceive(resultWssBase);

                    break;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            BLCommonTools.debug(formatLog("onClose->code:" + code + ", reason:" + reason + ", remote:" + remote));
            // Abnormal, protocol-error and never-connected closes retry after 500 ms without
            // telling the callback. Any other code ends the client through finish and then reports
            // the close.
            if (code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.PROTOCOL_ERROR || code == CloseFrame.NEVER_CONNECTED) {
                reConnectServiceNow();
            } else {
                finish();

                if (mCallback != null) {
                    mCallback.onClose(code, reason, remote);
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            BLCommonTools.debug(formatLog("onError->" + ex.toString()));
            // Every error retries after 500 ms, replacing any pending retry timer.
            reConnectServiceNow();
        }
    }
}
