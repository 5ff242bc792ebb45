/*
 * Receives BLSWebSocketClient events: the init reply, every other non-ping reply, and a final,
 * non-reconnecting close.
 */
package cn.com.broadlink.websocket.manager;

import cn.com.broadlink.websocket.bean.ResultWssBase;

public interface BLSWebSocketCallback {

    void onInit(ResultWssBase data);

    void onReceive(ResultWssBase data);

    void onClose(String msg);

}
