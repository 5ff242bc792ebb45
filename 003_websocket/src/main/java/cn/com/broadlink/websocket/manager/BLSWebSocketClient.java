/*
 * Keeps one relay websocket connection alive. init opens a blocking connection, the open handler
 * sends an init message with session and user, and a successful init reply starts a periodic ping
 * timer. Incoming text is parsed and routed to the callback by message type. Errors, failed sends
 * and abnormal closes schedule a single delayed reconnect that rebuilds the socket, while other
 * closes call finish and report the reason. The socket field and both timers are shared, without
 * locking, by the caller's thread, the socket's threads and the timer threads.
 */
package cn.com.broadlink.websocket.manager;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.BLSWebSocketImpl;
import cn.com.broadlink.websocket.bean.ParamWssBase;
import cn.com.broadlink.websocket.bean.ParamWssInit;
import cn.com.broadlink.websocket.bean.ResultWssBase;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

@SuppressLint("DefaultLocale")
public final class BLSWebSocketClient {

    /**
     * Delay before a reconnect attempt. A value of zero or below disables reconnecting.
     */
    public static final int RECONNECT_TIME_DEFAULT = 5000;

    /**
     * Default ping period. init always overwrites mHeartBeatTimeInMs.
     */
    public static final int HEARTBEAT_TIME_DEFAULT = 30000;

    public String mUrl;

    public int mReConnectTimeInMs = RECONNECT_TIME_DEFAULT;

    public int mHeartBeatTimeInMs = HEARTBEAT_TIME_DEFAULT;

    public Timer mHeartBeatTimer;

    public Timer mReConnectTimer;

    public BLSWebSocketCallback mCallback;

    /**
     * The current socket; null means stopped. onClose compares against it so that sockets which
     * have been replaced are ignored.
     */
    public MyWebSocketClient mSceneWebSocketClient;

    public BLSWebSocketClient init(@NonNull String url, int heartBeatTimeInMs, BLSWebSocketCallback callback) {
        // An empty url leaves any existing socket, callback and settings untouched.
        if (TextUtils.isEmpty(url)) {
            return this;
        }

        // Periods from 1 to 999 ms are raised to 1000, so 500 becomes 1000. Zero or negative
        // values are kept as given, and startHeartBeat then sends no pings.
        if (heartBeatTimeInMs > 0 && heartBeatTimeInMs < 1000) {
            BLCommonTools.error("WebSocket: heartbeat too small, use 1000");
            mHeartBeatTimeInMs = 1000;
        } else {
            mHeartBeatTimeInMs = heartBeatTimeInMs;
        }
        this.mCallback = callback;
        this.mUrl = url;
        // The old socket must go first, because createWebSocketClient returns early while one
        // exists.
        destroyWebSocketClient();
        createWebSocketClient(BLSWebSocketImpl.getInstance().getRelayType().toString());
        return this;
    }

    /**
     * 发送消息到服务器
     *
     * @param data 消息体
     */
    public void send(ParamWssBase data) {
        // Does nothing while stopped. An exception from sending schedules a reconnect and stops
        // the heartbeat.
        try {
            if (mSceneWebSocketClient != null) {
                mSceneWebSocketClient.send(BLJSON.toJSONString(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectOnError();
        }
    }

    public void finish() {
        // Closing can still deliver onClose on the socket's thread later. Because the field is
        // already null by then, that handler does not treat the socket as replaced.
        destroyWebSocketClient();

        if (null != mReConnectTimer) {
            mReConnectTimer.cancel();
            mReConnectTimer = null;
        }

        if (null != mHeartBeatTimer) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    /**
     * Called from onOpen. The relay rule travels in the data, and the login session and user id
     * travel in the scope. Its "initk" reply decides whether the heartbeat starts.
     */
    private void sendInit() {
        try {
            if (mSceneWebSocketClient != null) {
                JSONObject object = new JSONObject();
                object.put("relayrule", BLSWebSocketImpl.getInstance().getRelayType().toString());
                ParamWssInit.ScopeBean bean = new ParamWssInit.ScopeBean();
                bean.setLoginsession(BLSWebSocketImpl.getInstance().getLoginSession());
                bean.setUserid(BLSWebSocketImpl.getInstance().getUserId());

                ParamWssInit init = new ParamWssInit(null, BLSWebSocketConstants.MSG_TYPE.INIT, object);
                init.setScope(bean);

                mSceneWebSocketClient.send(BLJSON.toJSONString(init));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectOnError();
        }
    }

    /**
     * 发送心跳到服务器
     */
    private void sendHeartBeat() {
        try {
            if (mSceneWebSocketClient != null) {
                // A ping carries no data, and onMessage drops its "pingk" reply.
                mSceneWebSocketClient.send(BLJSON.toJSONString(new ParamWssBase(null, BLSWebSocketConstants.MSG_TYPE.PING, (JSONObject) null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reConnectOnError();
        }
    }

    /**
     * Stopping the heartbeat keeps pings off the broken socket. It restarts only after the next
     * successful init reply.
     */
    private void reConnectOnError() {
        reConnectService();

        if (null != mHeartBeatTimer) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }
    }

    /**
     * 初始化 Web Socket，并连接
     */
    private void createWebSocketClient(final String relayType) {
        // Never replaces a live socket, so callers destroy the old one first.
        if (mSceneWebSocketClient != null) {
            return;
        }
        // Static flag, so it silences library debug output for every socket in the process.
        WebSocketImpl.DEBUG = false;
        try {
            URI uri = new URI(mUrl);
            Map<String, String> header = new HashMap<>();
            header.put("relayrule", relayType);
            Map<String, String> headerMap = BLSWebSocketImpl.getInstance().generateHead(header);
            mSceneWebSocketClient = new MyWebSocketClient(uri, headerMap);
            try {
                // Blocks the calling thread until the handshake succeeds or fails.
                mSceneWebSocketClient.connectBlocking();
            } catch (InterruptedException e) {
                // Drops the half-built socket so isStopped reports true.
                destroyWebSocketClient();
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            destroyWebSocketClient();
            e.printStackTrace();
        }
    }

    private void destroyWebSocketClient() {
        if (mSceneWebSocketClient != null) {
            mSceneWebSocketClient.close();
            mSceneWebSocketClient = null;
        }
    }

    private void reConnectService() {
        // Only one reconnect can be pending, because a call made while the timer exists is
        // ignored.
        if (mReConnectTimeInMs <= 0) {
            BLCommonTools.debug(formatLog("reconnect time <= 0, so we won't reconnect ---------> " + mReConnectTimeInMs));
            return;
        }
        if (null != mReConnectTimer) {
            BLCommonTools.debug(formatLog("reconnect already scheduled"));
            return;
        }

        BLCommonTools.debug(formatLog("try reconnect"));
        mReConnectTimer = new Timer();
        // One-shot task that fires after mReConnectTimeInMs, which is 5000 ms by default.
        mReConnectTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // Runs on the timer's own thread. The timer is cleared before this attempt so
                    // that its errors can schedule another reconnect.
                    if (null != mReConnectTimer) {
                        mReConnectTimer.cancel();
                        mReConnectTimer = null;
                    }
                    // Destroy must come before create, since create does nothing while a socket
                    // exists.
                    destroyWebSocketClient();
                    createWebSocketClient(BLSWebSocketImpl.getInstance().getRelayType().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A thrown attempt reschedules itself, so retries repeat every delay until one
                    // gets through or the delay is set to zero or below.
                    reConnectService();
                }
            }
        }, mReConnectTimeInMs);
    }

    private void startHeartBeat() {
        // Runs only after a successful init reply. The existing-timer check stops repeated init
        // replies from stacking timers.
        if (mHeartBeatTimeInMs <= 0) {
            BLCommonTools.debug(formatLog("heartbeat won't send, because heartbeat time <= 0 ------->" + mHeartBeatTimeInMs));
            return;
        }
        if (null != mHeartBeatTimer) {
            BLCommonTools.debug(formatLog("heartbeat already scheduled"));
            return;
        }

        BLCommonTools.debug(formatLog("heartbeat start"));
        mHeartBeatTimer = new Timer();
        mHeartBeatTimer.schedule(new TimerTask() {
            public void run() {
                sendHeartBeat();
            }
        }, 1000, mHeartBeatTimeInMs);
    }

    /**
     * An inner class, so that socket events can reach the outer client's fields and timers.
     */
    private final class MyWebSocketClient extends WebSocketClient {

        public MyWebSocketClient(URI serverUri, Map<String, String> header) {
            super(serverUri, header);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            BLCommonTools.debug(formatLog("onOpen: " + getURI()));
            // Each new socket, including one made by a reconnect, sends init again. That restarts
            // the heartbeat once the server acknowledges it.
            sendInit();
        }

        @Override
        public void onMessage(String message) {
            BLCommonTools.debug(formatLog("onMessage:" + message));
            ResultWssBase result = BLJSON.parseObject(message, ResultWssBase.class);
            // A missing callback or unparsable result drops the message.
            if (null == mCallback || null == result) {
                return;
            }

            switch (result.getMsgtype()) {
                case BLSWebSocketConstants.MSG_TYPE_RET.PING: {
                }
                break;
                // A failed init is still reported to onInit, but the heartbeat does not start.
                case BLSWebSocketConstants.MSG_TYPE_RET.INIT: {
                    mCallback.onInit(result);
                    if(result.succeed()){
                        startHeartBeat();
                    }
                }
                break;
                // Every other reply type, such as sub, push or query replies, goes to onReceive.
                default: {
                    mCallback.onReceive(result);
                }
            }

        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            BLCommonTools.debug(formatLog("onClose->code:" + code + ", reason:" + reason + ", remote:" + remote));
            // A socket that init or a reconnect has replaced no longer speaks for this client.
            if (mSceneWebSocketClient != null && mSceneWebSocketClient != this) {
                return;
            }
            // 1006 means an abnormal closure with no close frame (RFC 6455) and -1 a connect that
            // failed, so both reconnect silently. Any other code ends the session and reports the
            // reason.
            if (code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.NEVER_CONNECTED) {
                reConnectService();
            } else {
                // finish clears the socket and timers before the callback runs, so a callback that
                // calls init again starts from a stopped state.
                finish();
                if (null != mCallback) {
                    mCallback.onClose(reason);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            BLCommonTools.debug(formatLog("onError->" + e.getMessage()));
            // Errors only schedule a reconnect, and the callback is not told.
            reConnectService();
        }
    }

    private String formatLog(String msg) {
        // The instance hash code tags each log line so that several clients can be told apart.
        return String.format("WebSocket[%d]: %s", hashCode(), msg);
    }

    public int getReConnectTimeInMs() {
        return mReConnectTimeInMs;
    }

    /**
     * Read the next time a reconnect is scheduled. A value of zero or below stops future
     * reconnects, but a reconnect already scheduled still runs.
     */
    public BLSWebSocketClient setReConnectTimeInMs(int reConnectTimeInMs) {
        this.mReConnectTimeInMs = reConnectTimeInMs;
        return this;
    }

    public int getHeartBeatTimeInMs() {
        return mHeartBeatTimeInMs;
    }

    /**
     * Also true before init and after a malformed url or an interrupted connect.
     */
    public boolean isStopped() {
        return null == mSceneWebSocketClient;
    }
}
