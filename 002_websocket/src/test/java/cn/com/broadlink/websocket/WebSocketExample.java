/*
 * Runs the usual calls in order against a relay on this machine: network marked connected, init
 * with license and domain, login passed through the listener, getUrl for the websocket address,
 * createLink, then a DEV_PUSH sub once onInit has come. CountDownLatches carry the onInit and
 * onReceive events over to the test thread, each awaited for up to ten seconds, and every reply is
 * printed as JSON so the flow shows on the console.
 */
package cn.com.broadlink.websocket;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example: links to the cloud stand-in on this machine (see README) and subscribes to a device.
 * Robolectric is the Android host: it gives the Application, and the device's network is marked
 * connected.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without a connected active network the link would not connect.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // init and the login both come before createLink, because the init message carries userid,
        // loginsession and licenseid.
        BLSWebSocket.init(app, "example-license", "http://localhost");
        BLLoginResult login = new BLLoginResult();
        login.setUserid("user1");
        login.setLoginsession("session1");
        BLSWebSocket.getLoginListener().onLogin(login);

        // getUrl answers synchronously, and its address is passed on without checking the status.
        ResultWssUrl url = BLSWebSocket.getUrl();
        System.out.println("url: " + url.getUrl());

        final CountDownLatch inited = new CountDownLatch(1);
        final CountDownLatch received = new CountDownLatch(1);
        BLSWebSocketClient link = BLSWebSocket.createLink(url.getUrl(), new BLSWebSocketCallback() {
            public void onInit(ResultWssBase response) {
                System.out.println("onInit: " + BLJSON.toJSONString(response));
                inited.countDown();
            }

            public void onReceive(ResultWssBase response) {
                System.out.println("onReceive: " + BLJSON.toJSONString(response));
                received.countDown();
            }

            public void onClose(int code, String errorInfo, boolean remoteClose) {
                System.out.println("onClose: " + code + " " + errorInfo);
            }
        });
        // The sub waits for onInit so it goes over a link that is already set up.
        assertTrue(inited.await(10, TimeUnit.SECONDS));

        JSONObject data = new JSONObject();
        data.put("did", "device1");
        link.send(new ParamWssBase(BLSWebSocketConstants.TOPIC.DEV_PUSH, BLSWebSocketConstants.MSG_TYPE.SUB, data));
        // Any reply counts; received only shows that the sub was answered.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // Closes the link and empties the link map so nothing from this run carries over.
        BLSWebSocket.destroyAllLink();
    }
}
