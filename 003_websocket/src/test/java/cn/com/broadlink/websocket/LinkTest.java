/*
 * Runs links against a local CloudServer that answers both the HTTP geturl request and WebSocket
 * traffic. It checks init, send and reply, the heartbeat, closes from the server, reconnects and
 * link bookkeeping. The callback pushes each onInit, onReceive and onClose into a blocking queue,
 * and the test thread waits on those queues with next, which fails after ten seconds. Before each
 * test a server starts on free ports, BLSWebSocket is pointed at its HTTP port and u1 logs in;
 * after each test every link is destroyed and the server stops.
 */
package cn.com.broadlink.websocket;

import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.bean.ParamWssBase;
import cn.com.broadlink.websocket.bean.ResultWssBase;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.MSG_TYPE;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.MSG_TYPE_RET;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.RELAY_TYPE;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.TOPIC;
import cn.com.broadlink.websocket.manager.BLSWebSocketCallback;
import cn.com.broadlink.websocket.manager.BLSWebSocketClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * Callbacks run on the socket's thread; the blocking queues let the test thread wait until an
     * item arrives.
     */
    private final BlockingQueue<ResultWssBase> inits = new LinkedBlockingQueue<>();
    private final BlockingQueue<ResultWssBase> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> closes = new LinkedBlockingQueue<>();
    private final BLSWebSocketCallback callback = new BLSWebSocketCallback() {
        public void onInit(ResultWssBase data) {
            inits.add(data);
        }

        public void onReceive(ResultWssBase data) {
            replies.add(data);
        }

        public void onClose(String msg) {
            closes.add(msg);
        }
    };
    private CloudServer server;
    private String wsUrl;

    @Before
    public void start() throws Exception {
        // Both ports are given as 0 and read back after start with getPort and getHttpPort; the
        // second argument is the WebSocket port, as the restart with a fixed port shows.
        server = new CloudServer(0, 0);
        server.start();
        wsUrl = "ws://localhost:" + server.getPort();
        BLSWebSocket.init("lic1", "http://localhost:" + server.getHttpPort());
        BLSWebSocketTest.login("u1", "s1");
    }

    @After
    public void stop() throws Exception {
        // Links are destroyed before the server stops, in that order.
        BLSWebSocket.destroyAllLink();
        server.stop();
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll answers null after ten seconds with no item, and the assertion then fails the test.
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(item);
        return item;
    }

    @Test
    public void getUrlAnswersTheRelayAddress() {
        // getUrl asks the local HTTP server, which answers the WebSocket address of the same
        // server.
        ResultWssUrl url = BLSWebSocket.getUrl();
        assertTrue(url.succeed());
        assertEquals(wsUrl, url.getUrl());

        // The extra /none path makes the geturl request miss, and getUrl reports status -3006.
        BLSWebSocket.init("lic1", "http://localhost:" + server.getHttpPort() + "/none");
        assertEquals(-3006, BLSWebSocket.getUrl().getStatus());
    }

    /**
     * Sends a sub and waits for its reply, which comes after every earlier reply is handled.
     */
    private ResultWssBase subscribe(BLSWebSocketClient link) throws Exception {
        JSONObject data = new JSONObject();
        data.put("did", "d1");
        ParamWssBase sub = new ParamWssBase(TOPIC.DEV_PUSH, MSG_TYPE.SUB, data);
        link.send(sub);
        ResultWssBase reply = next(replies);
        // The reply is matched to the sub by messageid, so a stray reply fails here.
        assertEquals(sub.getMessageid(), reply.getMessageid());
        return reply;
    }

    @Test
    public void linkInitsThenRelaysSentMessagesAndDropsPingReplies() throws Exception {
        BLSWebSocketClient link = BLSWebSocket.createLink(wsUrl, 1000, callback);
        assertTrue(next(inits).succeed());

        ResultWssBase reply = subscribe(link);
        assertEquals(MSG_TYPE_RET.SUB, reply.getMsgtype());
        assertEquals(TOPIC.DEV_PUSH, reply.getTopic());
        assertEquals("d1", reply.getData().getString("did"));
        // The heartbeat timer is set after a successful init; the logged-out test expects it to
        // stay null.
        assertNotNull(link.mHeartBeatTimer);
        // heartbeat pings go out every second; their pingk replies are not passed on
        assertNull(replies.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void initBeforeLoginFailsWithoutHeartbeat() throws Exception {
        // With both cleared, init fails with the message below, yet the link stays open: the sub
        // after it still gets its reply.
        BLSWebSocket.setUserId(null);
        BLSWebSocket.setLoginSession(null);
        BLSWebSocketClient link = BLSWebSocket.createLink(wsUrl, callback);
        ResultWssBase init = next(inits);
        assertFalse(init.succeed());
        assertEquals("userid and loginsession are needed", init.getMsg());
        subscribe(link);
        assertNull(link.mHeartBeatTimer);
    }

    @Test
    public void normalCloseFromTheServerReachesOnClose() throws Exception {
        BLSWebSocketClient link = BLSWebSocket.createLink(wsUrl, callback);
        next(inits);
        for (WebSocket conn : server.getConnections()) {
            // Code 1000 is a normal close: the reason bye reaches onClose and the link stops
            // instead of reconnecting.
            conn.close(1000, "bye");
        }
        assertEquals("bye", next(closes));
        assertTrue(link.isStopped());
    }

    @Test
    public void abnormalCloseReconnects() throws Exception {
        // The reconnect delay is cut to 100 ms so the second init comes quickly.
        BLSWebSocketClient link = BLSWebSocket.createLink(wsUrl, callback).setReConnectTimeInMs(100);
        next(inits);
        for (WebSocket conn : server.getConnections()) {
            // closeConnection with 1006 drops the socket abnormally; a reconnect and a new init
            // follow, with no onClose.
            conn.closeConnection(1006, "dropped");
        }
        assertTrue(next(inits).succeed());
        assertTrue(closes.isEmpty());
        assertFalse(link.isStopped());
    }

    @Test
    public void reconnectOutlivesAnAttemptThatThrows() throws Exception {
        BLSWebSocket.createLink(wsUrl, callback).setReConnectTimeInMs(100);
        next(inits);
        // A null relay type makes the reconnect attempts throw; after a second it is restored, and
        // a later attempt must still succeed, so retries go on past an attempt that throws.
        BLSWebSocket.setRelayType(null);
        for (WebSocket conn : server.getConnections()) {
            conn.closeConnection(1006, "dropped");
        }
        Thread.sleep(1000);
        BLSWebSocket.setRelayType(RELAY_TYPE.SINGLE);
        assertTrue(next(inits).succeed());
    }

    @Test
    public void initAgainReplacesTheSocketWithoutEndingTheLink() throws Exception {
        BLSWebSocketClient link = BLSWebSocket.createLink(wsUrl, callback);
        next(inits);
        // init on the same link opens a new socket in place of the old one.
        link.init(wsUrl, 30000, callback);
        next(inits);
        // the replaced socket's close must not finish the new one
        assertNull(closes.poll(1500, TimeUnit.MILLISECONDS));
        assertFalse(link.isStopped());
    }

    @Test
    public void failedConnectsRetryUntilTheServerIsUp() throws Exception {
        // The server is stopped first, so the first connects fail and are retried every 100 ms.
        server.stop();
        new BLSWebSocketClient().setReConnectTimeInMs(100).init(wsUrl, 30000, callback);
        Thread.sleep(500);
        // The new server reuses the WebSocket port parsed from wsUrl, so the pending retries reach
        // it.
        server = new CloudServer(0, Integer.parseInt(wsUrl.substring(wsUrl.lastIndexOf(':') + 1)));
        server.start();
        assertTrue(next(inits).succeed());
        assertTrue(closes.isEmpty());
    }

    @Test
    public void destroyLinkByIdAndAll() throws Exception {
        BLSWebSocketClient first = BLSWebSocket.createLink(wsUrl, callback);
        BLSWebSocketClient second = BLSWebSocket.createLink(wsUrl, callback);
        next(inits);
        next(inits);

        // Id 0 matches no link, so both stay; links are found by their hashCode, as the next call
        // shows.
        BLSWebSocket.destroyLink(0);
        assertEquals(2, BLSWebSocket.getAllLink().size());
        BLSWebSocket.destroyLink(first.hashCode());
        assertTrue(first.isStopped());
        assertFalse(BLSWebSocket.getAllLink().containsValue(first));

        // destroyAllLink stops the remaining link and empties the map.
        BLSWebSocket.destroyAllLink();
        assertTrue(second.isStopped());
        assertTrue(BLSWebSocket.getAllLink().isEmpty());
    }
}
