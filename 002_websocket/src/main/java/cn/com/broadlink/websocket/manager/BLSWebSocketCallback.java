/*
 * Receives the relay link's events: the init reply, each received message, and the close with its
 * code and text.
 */
package cn.com.broadlink.websocket.manager;

import cn.com.broadlink.websocket.bean.ResultWssBase;

/**
 * WebSocket回调
 */
public interface BLSWebSocketCallback {

    /**
     * init的回复, 成功与否都会回调
     */
    void onInit(ResultWssBase response);

    void onReceive(ResultWssBase response);

    void onClose(int code, String errorInfo, boolean remoteClose);
}
