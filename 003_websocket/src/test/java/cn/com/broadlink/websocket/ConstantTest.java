/*
 * Checks the URL builder and the string constants. GET_URL appends the geturl path to the
 * configured domain, while INIT switches to wss and keeps only the host. An empty domain is built
 * from the license id, and every reply message type must be its request type plus k.
 */
package cn.com.broadlink.websocket;

import cn.com.broadlink.websocket.constant.BLSWebSocketConstants;
import cn.com.broadlink.websocket.constant.BLSWebSocketUrlApi;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConstantTest {

    @Test
    public void urlsComeFromTheDomainOrTheLicensePrefix() {
        BLSWebSocketUrlApi.init("lic1", "http://relay.example:8080");
        assertEquals("http://relay.example:8080/appsync/apprelay/geturl", BLSWebSocketUrlApi.GET_URL());
        assertEquals("wss://relay.example/p1", BLSWebSocketUrlApi.INIT("/p1"));

        BLSWebSocketUrlApi.init("abc", "");
        assertEquals("https://abcappservice.cloudhub.example", BLSWebSocketUrlApi.getDomain());

        BLSWebSocketUrlApi.init("abc", "no scheme");
        // A domain with no scheme leaves INIT nothing to rewrite, so it answers null.
        assertNull(BLSWebSocketUrlApi.INIT("/p1"));
    }

    @Test
    public void wireValues() throws Exception {
        assertEquals("single", BLSWebSocketConstants.RELAY_TYPE.SINGLE.toString());
        assertEquals("share", BLSWebSocketConstants.RELAY_TYPE.SHARE.toString());
        assertEquals("devpush", BLSWebSocketConstants.TOPIC.DEV_PUSH);
        assertEquals("scenestatus", BLSWebSocketConstants.TOPIC.SENCE_STATUS);
        // every reply type is its request type with a trailing "k"
        Set<Object> requests = new HashSet<>();
        // getFields lists the public constants; get(null) works because they are static.
        for (Field field : BLSWebSocketConstants.MSG_TYPE.class.getFields()) {
            requests.add(field.get(null) + "k");
        }
        Set<Object> replies = new HashSet<>();
        for (Field field : BLSWebSocketConstants.MSG_TYPE_RET.class.getFields()) {
            replies.add(field.get(null));
        }
        // There are eight distinct reply types, and the set comparison then ties each one to
        // exactly one request type.
        assertEquals(8, replies.size());
        assertEquals(requests, replies);
    }
}
