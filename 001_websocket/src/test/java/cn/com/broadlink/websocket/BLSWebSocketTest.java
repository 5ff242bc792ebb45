/*
 * Checks, under Robolectric, that BLSWebSocket.init keeps its settings in static state that
 * BLSWebSocket, BLSWebSocketImpl and BLSWebSocketUrlApi read back, and that a login passed through
 * the login listener shows up in the headers from generateHead. Both tests write the same shared
 * static state, so each one calls init itself before asserting.
 */
package cn.com.broadlink.websocket;

import android.app.Application;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.websocket.constant.BLSWebSocketConstants.RELAY_TYPE;
import cn.com.broadlink.websocket.constant.BLSWebSocketUrlApi;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BLSWebSocketTest {

    @Test
    public void initSetsApplicationLicenseRelayTypeTimeoutAndDomain() {
        Application app = RuntimeEnvironment.getApplication();
        // The five-argument form sets relay type and HTTP timeout as well as license and domain,
        // and the test expects each one back unchanged.
        BLSWebSocket.init(app, "lic1", "https://relay.example", RELAY_TYPE.SHARE, 3000);
        assertSame(app, BLSWebSocketImpl.getInstance().getApplication());
        assertEquals("lic1", BLSWebSocket.getLicenseId());
        assertEquals(RELAY_TYPE.SHARE, BLSWebSocket.getRelayType());
        assertEquals(3000, BLSWebSocket.getHttpTimeout());
        assertEquals("https://relay.example", BLSWebSocketUrlApi.getDomain());

        // the short form goes back to SINGLE and keeps the timeout
        BLSWebSocket.init(app, "lic2", "https://other.example");
        assertEquals("lic2", BLSWebSocket.getLicenseId());
        assertEquals(RELAY_TYPE.SINGLE, BLSWebSocket.getRelayType());
        assertEquals(3000, BLSWebSocket.getHttpTimeout());
        assertEquals("https://other.example", BLSWebSocketUrlApi.getDomain());
    }

    @Test
    public void loginValuesGoIntoHeaders() {
        // init runs first so that licenseid and Origin have values; Origin is expected to equal
        // the domain given here.
        BLSWebSocket.init(RuntimeEnvironment.getApplication(), "lic1", "https://relay.example", RELAY_TYPE.SHARE);
        BLLoginResult login = new BLLoginResult();
        login.setUserid("u1");
        login.setLoginsession("s1");
        // Only the login listener supplies userid and loginsession to the header builder.
        BLSWebSocket.getLoginListener().onLogin(login);

        // The map passed in is merged into the headers, so relayrule comes back as given next to
        // the generated keys.
        Map<String, String> head = BLSWebSocketImpl.getInstance().generateHead(Collections.singletonMap("relayrule", "share"));
        assertEquals("u1", head.get("userid"));
        assertEquals("s1", head.get("loginsession"));
        assertEquals("lic1", head.get("licenseid"));
        assertEquals("share", head.get("relayrule"));
        assertEquals("https://relay.example", head.get("Origin"));
        // messageId is the user id, a dash and digits, for example "u1-1234".
        assertTrue(head.get("messageId").matches("u1-\\d+"));
    }
}
