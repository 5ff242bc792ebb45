/*
 * Exercises BLProductHttpReqHelper against a JDK HttpServer on a free loopback port. One handler
 * records the method, raw query, headers and body of the latest request, then answers from the
 * replies map by path: 404 when no entry exists, otherwise 200 with the stored bytes. start points
 * bl.api.domain and the websocket settings at this server, clears the cached timestamp and logs in
 * as u1/s1, so session headers and the key lookup stay local. The tests cover GET query building,
 * JSON POST, signed and encrypted postAes, file downloads and the error statuses.
 */
package cn.com.broadlink.websocket;

import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.websocket.bean.ResultWssUrl;
import cn.com.broadlink.websocket.util.BLProductHttpReqHelper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BLProductHttpReqHelperTest {

    /**
     * The helper's param object; none stays null and the expected query "did=d1&page=2" leaves it
     * out, in field order.
     */
    public static class Query {
        public String did = "d1";
        public Integer page = 2;
        public String none;
    }

    /**
     * Hex AES key returned by the key endpoint and used again below to decrypt the captured body.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The map is keyed by request path without the query; each test registers only the paths it
     * needs.
     */
    private final Map<String, byte[]> replies = new HashMap<>();
    private HttpServer server;
    private String base;
    private String lastMethod;
    private String lastQuery;
    private Headers lastHeaders;
    private byte[] lastBody;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastHeaders = exchange.getRequestHeaders();
            lastBody = exchange.getRequestBody().readAllBytes();
            byte[] reply = replies.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // For an empty reply, length -1 tells HttpServer to send no body, which is how the
                // -3006 empty-reply case is produced.
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // postAes asks this domain for its key and timestamp, at /family/keyandtimestamp.
        System.setProperty("bl.api.domain", base);
        // The key cache is static, so it is cleared before each test; otherwise one test's key
        // would answer another's postAes.
        BLProductHttpReqHelper.mCacheTimestamp = null;
        BLSWebSocket.init("lic1", base);
        BLSWebSocketTest.login("u1", "s1");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void reply(String path, String body) {
        replies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private static BLProductHttpReqHelper<Query, ResultWssUrl> helper() {
        return new BLProductHttpReqHelper<>(ResultWssUrl.class);
    }

    @Test
    public void getSendsParamFieldsAsQueryWithSessionHeaders() {
        reply("/q", "{\"status\":0,\"url\":\"wss://relay/1\"}");
        ResultWssUrl result = helper().get(base + "/q", new Query());
        assertTrue(result.succeed());
        assertEquals("wss://relay/1", result.getUrl());
        assertEquals("GET", lastMethod);
        assertEquals("did=d1&page=2", lastQuery);
        assertEquals("u1", lastHeaders.getFirst("userid"));
        assertEquals("s1", lastHeaders.getFirst("loginsession"));
        assertEquals("lic1", lastHeaders.getFirst("licenseid"));
    }

    @Test
    public void postSendsParamAsJsonBody() {
        reply("/p", "{\"status\":0,\"url\":\"wss://relay/2\"}");
        assertEquals("wss://relay/2", helper().post(base + "/p", new Query()).getUrl());
        assertEquals("POST", lastMethod);
        assertEquals(BLJSON.toJSONString(new Query()), new String(lastBody, StandardCharsets.UTF_8));
    }

    @Test
    public void postAesSignsAndEncryptsWithTheCachedKey() throws Exception {
        reply("/family/keyandtimestamp", "{\"status\":0,\"timestamp\":\"1700000000\",\"key\":\"" + KEY + "\"}");
        reply("/aes", "{\"status\":0,\"url\":\"wss://relay/3\"}");
        String json = BLJSON.toJSONString(new Query());

        assertEquals("wss://relay/3", helper().postAes(base + "/aes", new Query()).getUrl());
        // The token header is expected to be the MD5 of the body JSON, the salt string, the
        // timestamp and the user id, joined in that order.
        assertEquals(BLCommonTools.md5(json + "YOUR_TOKEN_SALT" + "1700000000" + "u1"), lastHeaders.getFirst("token"));
        assertEquals("1700000000", lastHeaders.getFirst("timestamp"));
        // With NoPadding the body must be a multiple of 16 bytes, and the expected plaintext is
        // the JSON followed by zero bytes, which are stripped before comparing.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BLCommonTools.parseStringToByte(KEY), "AES"));
        assertEquals(json, new String(cipher.doFinal(lastBody), StandardCharsets.UTF_8).replace("\0", ""));

        // the key stays cached, so a second call works without the key server
        replies.remove("/family/keyandtimestamp");
        assertTrue(helper().postAes(base + "/aes", new Query()).succeed());
    }

    @Test
    public void postAesFailsWithoutATimestamp() {
        // No key route is registered yet, so the lookup gets 404 and postAes fails with -3001
        // before it calls /aes; non-JSON and a nonzero status give the same code.
        reply("/aes", "{\"status\":0}");
        ResultWssUrl missing = helper().postAes(base + "/aes", new Query());
        assertEquals(-3001, missing.getStatus());
        assertEquals("get timestamp fail.", missing.getMsg());

        reply("/family/keyandtimestamp", "not json");
        assertEquals(-3001, helper().postAes(base + "/aes", new Query()).getStatus());
        reply("/family/keyandtimestamp", "{\"status\":-1}");
        assertEquals(-3001, helper().postAes(base + "/aes", new Query()).getStatus());
    }

    @Test
    public void downloadPostSavesTheReply() throws Exception {
        reply("/file", "file body");
        File dir = folder.getRoot();
        // The body is written to dir/f.txt and the param goes out as the JSON request body.
        assertTrue(helper().downloadPost(base + "/file", new Query(), dir.getPath(), "f.txt").succeed());
        assertEquals("file body", new String(Files.readAllBytes(new File(dir, "f.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(BLJSON.toJSONString(new Query()), new String(lastBody, StandardCharsets.UTF_8));

        // A 404 from a download gives -3001 with the HTTP code in the message, unlike plain get,
        // which reports -3006.
        ResultWssUrl missing = helper().downloadPost(base + "/none", null, dir.getPath(), "g.txt");
        assertEquals(-3001, missing.getStatus());
        assertEquals("server return 404", missing.getMsg());
    }

    @Test
    public void downloadGetParsesJsonOrSavesTheBytes() throws Exception {
        reply("/dl/info", "{\"status\":0,\"url\":\"wss://relay/4\"}");
        // A base ending in "/" joined with a path starting with "/" still reaches /dl/info; with
        // no save path the reply is parsed as JSON.
        assertEquals("wss://relay/4", helper().downloadGet(base + "/dl/", "/info", new Query(), null).getUrl());
        assertEquals("did=d1&page=2", lastQuery);

        reply("/dl/raw", "raw bytes");
        File saved = new File(folder.getRoot(), "raw.bin");
        // Here neither part has the slash and the request still reaches /dl/raw; with a save path
        // the raw bytes go to that file.
        assertTrue(helper().downloadGet(base + "/dl", "raw", null, saved.getPath()).succeed());
        assertEquals("raw bytes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadGetAndUnZipSavesUnzipsAndDeletesTheZip() throws Exception {
        // Builds a one-entry zip in memory so the download has a real archive to unpack.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("script.js"));
            zip.write("var a = 1;".getBytes(StandardCharsets.UTF_8));
        }
        replies.put("/res.zip", zipped.toByteArray());
        File zipFile = new File(folder.getRoot(), "res.zip");
        File unzipped = new File(folder.getRoot(), "script.js");

        // The archive is saved to zipFile, its entry is written to the unzip path, and the zip is
        // deleted afterwards.
        assertTrue(helper().downloadGetAndUnZip(base, "res.zip", null, zipFile.getPath(), unzipped.getPath()).succeed());
        assertEquals("var a = 1;", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
        assertFalse(zipFile.exists());
    }

    @Test
    public void errorCodes() {
        // A null URL gives -3002 from every method, before any request is made.
        assertEquals(-3002, helper().get(null, null).getStatus());
        assertEquals(-3002, helper().post(null, null).getStatus());
        assertEquals(-3002, helper().postAes(null, null).getStatus());
        assertEquals(-3002, helper().downloadPost(null, null, null, null).getStatus());
        assertEquals(-3002, helper().downloadGet(null, null, null, null).getStatus());
        assertEquals(-3002, helper().downloadGetAndUnZip(null, null, null, null, null).getStatus());

        // An empty 200 body and a 404 both give -3006 on these calls.
        reply("/empty", "");
        assertEquals(-3006, helper().post(base + "/empty", null).getStatus());
        assertEquals(-3006, helper().get(base + "/none", null).getStatus());
        assertEquals(-3006, helper().downloadGet(base, "/empty", null, null).getStatus());

        // Truncated JSON fails to parse and gives -3107.
        reply("/bad", "{\"status\":");
        ResultWssUrl bad = helper().get(base + "/bad", null);
        assertEquals(-3107, bad.getStatus());
        assertEquals(-3107, helper().postAes(base + "/bad", null).getStatus());
    }
}
