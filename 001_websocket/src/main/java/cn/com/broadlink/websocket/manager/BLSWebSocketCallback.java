/*
 * Receives a link's events: the server's init reply, any other message type except ping replies,
 * and closes that are not retried.
 */
package cn.com.broadlink.websocket.manager;

import cn.com.broadlink.websocket.bean.ResultWssBase;

/**
 * websocket callback
 * <p>
 */
public interface BLSWebSocketCallback {

    void onInit(ResultWssBase response);

    void onReceive(ResultWssBase response);

    void onClose(int code, String errorInfo, boolean remoteClose);

}
