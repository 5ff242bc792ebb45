/*
 * Stand-in for the cloud relay service, which can't be had. It answers from its input:
 * - HTTP POST /appsync/apprelay/geturl: the address of its own websocket endpoint;
 * - HTTP GET /family/keyandtimestamp (BLApiUrls.Family's address): the time and a fresh AES key;
 * - websocket: "init" gets "initk", status 0 when its scope has a userid and a loginsession;
 *   any other msgtype X gets X + "k" with the same topic, messageid and data.
 * Run: CloudServer [httpPort [wsPort]], 80 and 8081 by default, 0 for a free port; both listen
 * on this machine's loopback address.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CloudServer extends WebSocketServer {

    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    private final SecureRandom random = new SecureRandom();

    public CloudServer(int httpPort, int wsPort) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), wsPort));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/appsync/apprelay/geturl", exchange -> {
            // the websocket address on the host that the caller reached
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            JSONObject reply = status(0, "ok");
            reply.put("url", "ws://" + host + ":" + getPort());
            answer(exchange, "POST", reply);
        });
        http.createContext("/family/keyandtimestamp", exchange -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02x", b & 0xff));
            }
            JSONObject reply = status(0, "ok");
            reply.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            reply.put("key", hex.toString());
            answer(exchange, "GET", reply);
        });
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /**
     * Unlike WebSocketServer.start, which returns once its server thread has begun, this waits
     * until onStart releases the latch; an interrupt ends the wait early and sets the thread's
     * interrupt flag again.
     */
    @Override
    public void start() {
        http.start();
        super.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        super.stop();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject request = JSON.parseObject(message);
        String type = request.getString("msgtype");
        JSONObject reply;
        if ("init".equals(type)) {
            JSONObject scope = request.getJSONObject("scope");
            boolean known = scope != null && !isEmpty(scope.getString("userid")) && !isEmpty(scope.getString("loginsession"));
            reply = known ? status(0, "ok") : status(-1, "userid and loginsession are needed");
        } else {
            reply = status(0, "ok");
            reply.put("data", request.get("data"));
        }
        reply.put("msgtype", type + "k");
        reply.put("topic", request.getString("topic"));
        reply.put("messageid", request.getString("messageid"));
        conn.send(reply.toJSONString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("cloud stand-in: " + ex);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static JSONObject status(int status, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("msg", msg);
        return reply;
    }

    private static void answer(HttpExchange exchange, String method, JSONObject reply) throws IOException {
        if (!method.equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
        } else {
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 80,
                args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        server.start();
        System.out.println("cloud stand-in: http on port " + server.getHttpPort() + ", websocket on port " + server.getPort());
    }
}
