/*
 * Checks the static setup of BLSWebSocket. init is expected to store the license id, relay type
 * and HTTP timeout, and to hand the domain to BLSWebSocketUrlApi. A login reported through the
 * login listener is expected to feed the userid and loginsession into generated request headers
 * and into the scope of a new ParamWssInit. The login helper is static so other test classes reuse
 * it to put a user in place first.
 */
package cn.com.broadlink.websocket;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.websocket.bean.ParamWssInit;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.RELAY_TYPE;
import cn.com.broadlink.websocket.constant.BLSWebSocketUrlApi;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BLSWebSocketTest {

    /**
     * Goes through the listener that BLSWebSocket hands out, so later headers and beans see this
     * userid and session.
     */
    static void login(String userId, String session) {
        BLLoginResult login = new BLLoginResult();
        login.setUserid(userId);
        login.setLoginsession(session);
        BLSWebSocket.getLoginListener().onLogin(login);
    }

    @Test
    public void initSetsLicenseRelayTypeTimeoutAndDomain() {
        // The domain is read back from BLSWebSocketUrlApi, so init is expected to pass it on
        // there.
        BLSWebSocket.init("lic1", "https://relay.example", RELAY_TYPE.SHARE, 3000);
        assertEquals("lic1", BLSWebSocket.getLicenseId());
        assertEquals(RELAY_TYPE.SHARE, BLSWebSocket.getRelayType());
        assertEquals(3000, BLSWebSocket.getHttpTimeout());
        assertEquals("https://relay.example", BLSWebSocketUrlApi.getDomain());

        // the short form goes back to SINGLE and keeps the timeout
        BLSWebSocket.init("lic2", "https://other.example");
        assertEquals("lic2", BLSWebSocket.getLicenseId());
        assertEquals(RELAY_TYPE.SINGLE, BLSWebSocket.getRelayType());
        assertEquals(3000, BLSWebSocket.getHttpTimeout());
        assertEquals("https://other.example", BLSWebSocketUrlApi.getDomain());
    }

    @Test
    public void loginValuesGoIntoHeadersAndInitScope() {
        BLSWebSocket.init("lic1", "https://relay.example", RELAY_TYPE.SHARE);
        login("u1", "s1");

        // The extra map's licenseid lic9 shows up in place of lic1 from init, so the passed
        // entries win over the defaults.
        Map<String, String> head = BLSWebSocketImpl.getInstance().generateHead(Collections.singletonMap("licenseid", "lic9"));
        assertEquals("u1", head.get("userid"));
        assertEquals("s1", head.get("loginsession"));
        assertEquals("lic9", head.get("licenseid"));
        assertEquals("https://relay.example", head.get("Origin"));
        // The messageId is the userid, a dash and digits, such as u1-1234.
        assertTrue(head.get("messageId").matches("u1-\\d+"));

        // The bean is built with no arguments, yet its scope already holds u1 and s1, so the scope
        // is filled from the login state when the bean is made.
        ParamWssInit init = new ParamWssInit();
        assertEquals("u1", init.getScope().getUserid());
        assertEquals("s1", init.getScope().getLoginsession());
    }

    @Test(expected = NullPointerException.class)
    public void nullExtraHeaderIsRefused() {
        // A null value among the extra headers is expected to throw NullPointerException rather
        // than be skipped.
        BLSWebSocketImpl.getInstance().generateHead(Collections.singletonMap("relayrule", (String) null));
    }
}
