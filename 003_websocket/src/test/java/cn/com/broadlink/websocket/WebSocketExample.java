/*
 * Walks through the calls an app makes, in order. First init with a license and a domain, then
 * report a login so that requests carry the userid and session. Next fetch the relay URL, open a
 * link with it and wait for onInit. Last, send a devpush subscription for one device and wait for
 * its reply. Two latches carry the callbacks' results to the test thread, and each is awaited for
 * up to ten seconds.
 */
package cn.com.broadlink.websocket;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.bean.ParamWssBase;
import cn.com.broadlink.websocket.bean.ResultWssBase;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;
import cn.com.broadlink.websocket.manager.BLSWebSocketCallback;
import cn.com.broadlink.websocket.manager.BLSWebSocketClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Example: links to the cloud stand-in on this machine (see README) and subscribes to a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {

    @Test
    public void run() throws Exception {
        BLSWebSocket.init("example-license", "http://localhost");
        BLLoginResult login = new BLLoginResult();
        login.setUserid("user1");
        login.setLoginsession("session1");
        BLSWebSocket.getLoginListener().onLogin(login);

        // getUrl blocks on an HTTP request and answers the WebSocket address that createLink is
        // given.
        ResultWssUrl url = BLSWebSocket.getUrl();
        System.out.println("url: " + url.getUrl());

        final CountDownLatch inited = new CountDownLatch(1);
        final CountDownLatch received = new CountDownLatch(1);
        BLSWebSocketClient link = BLSWebSocket.createLink(url.getUrl(), new BLSWebSocketCallback() {
            public void onInit(ResultWssBase data) {
                System.out.println("onInit: " + BLJSON.toJSONString(data));
                inited.countDown();
            }

            public void onReceive(ResultWssBase data) {
                System.out.println("onReceive: " + BLJSON.toJSONString(data));
                received.countDown();
            }

            public void onClose(String msg) {
                System.out.println("onClose: " + msg);
            }
        });
        // The sub is sent only after onInit has fired, and the test fails if init takes longer
        // than ten seconds.
        assertTrue(inited.await(10, TimeUnit.SECONDS));

        JSONObject data = new JSONObject();
        data.put("did", "device1");
        // The device id goes in the data as did, and the reply arrives through onReceive.
        link.send(new ParamWssBase(BLSWebSocketConstants.TOPIC.DEV_PUSH, BLSWebSocketConstants.MSG_TYPE.SUB, data));
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // The link is stopped before the test ends.
        BLSWebSocket.destroyAllLink();
    }
}
