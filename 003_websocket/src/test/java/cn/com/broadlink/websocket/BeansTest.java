/*
 * Checks the message beans under Robolectric, which supplies android.os.Parcel. ParamWssBase takes
 * its data either as JSON text or as a JSONObject, and stamps a messageid built from the logged-in
 * user. ParamWssInit serializes its session scope, and ParamWssBase and ParamWssInit.ScopeBean
 * both come back intact from a Parcel. A login as u1 with session s1 runs before each test because
 * the beans read that login state.
 */
package cn.com.broadlink.websocket;

import android.os.Parcel;

import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.bean.ParamWssBase;
import cn.com.broadlink.websocket.bean.ParamWssInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeansTest {

    @Before
    public void login() {
        BLSWebSocketTest.login("u1", "s1");
    }

    @Test
    public void dataFromStringOrObjectAndMessageIdFromUser() {
        // The third argument is parsed as JSON text, so getData answers did as a field.
        ParamWssBase fromString = new ParamWssBase("devpush", "sub", "{\"did\":\"d1\"}");
        assertEquals("d1", fromString.getData().getString("did"));
        assertTrue(fromString.getMessageid().matches("u1-\\d+"));

        JSONObject data = new JSONObject();
        data.put("did", "d2");
        assertEquals("d2", new ParamWssBase("devpush", "sub", data).getData().getString("did"));

        // Setting a null string clears the data rather than failing.
        fromString.setData((String) null);
        assertNull(fromString.getData());
    }

    @Test
    public void initCarriesTheSessionScopeOnTheWire() {
        // The bean is serialized and parsed back, so the assertions see the JSON field names; a
        // null topic and null data still carry the scope.
        JSONObject wire = BLJSON.parseObject(BLJSON.toJSONString(new ParamWssInit(null, "init", (JSONObject) null)));
        assertEquals("init", wire.getString("msgtype"));
        assertEquals("u1", wire.getJSONObject("scope").getString("userid"));
        assertEquals("s1", wire.getJSONObject("scope").getString("loginsession"));
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        ParamWssBase sent = new ParamWssBase("devpush", "sub", "{\"did\":\"d1\",\"n\":2}");
        // Both beans go into one parcel and are read back in the same order after rewinding to
        // position 0; reading them in another order would mix their fields.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // A fresh ScopeBean takes u1 and s1 from the login done before the test.
        new ParamWssInit.ScopeBean().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ParamWssBase got = ParamWssBase.CREATOR.createFromParcel(parcel);
        ParamWssInit.ScopeBean scope = ParamWssInit.ScopeBean.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("sub", got.getMsgtype());
        assertEquals("devpush", got.getTopic());
        // The messageid is read from the parcel, not stamped anew.
        assertEquals(sent.getMessageid(), got.getMessageid());
        assertEquals("d1", got.getData().getString("did"));
        assertEquals(2, got.getData().getIntValue("n"));
        assertEquals("u1", scope.getUserid());
        assertEquals("s1", scope.getLoginsession());
    }
}
