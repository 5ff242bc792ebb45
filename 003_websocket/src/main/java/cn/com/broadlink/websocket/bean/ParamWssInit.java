/*
 * Extends the base message with a scope carrying the user ID and login session taken from the
 * shared instance when the message is built. Parcel support writes the base fields first and then
 * the scope, and the Parcel constructor reads them back in the same sequence.
 */
package cn.com.broadlink.websocket.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.BLSWebSocketImpl;

/**
 * Init message that adds a scope holding the session. Every constructor but the Parcel one
 * attaches a fresh ScopeBean.
 */
public class ParamWssInit extends ParamWssBase {


    public  ScopeBean scope;

    public ParamWssInit() {
        super();
        // The scope copies the current session at construction, so a later login does not update a
        // message that is already built.
        setScope(new ScopeBean());
    }

    public ParamWssInit(String topic, String msgtype, String data) {
        super(topic, msgtype, data);
        setScope(new ScopeBean());
    }

    public ParamWssInit(String topic, String msgtype, JSONObject data) {
        super(topic, msgtype, data);
        setScope(new ScopeBean());
    }

    public ParamWssInit(Parcel in) {
        super(in);
        // Must come after super(in), because the scope's two strings sit after the base fields in
        // the Parcel.
        setScope(new ScopeBean(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // scope must be non-null here; every constructor assigns one, but setScope(null) would
        // make this call throw.
        scope.writeToParcel(dest, flags);
    }

    public ScopeBean getScope() {
        return scope;
    }

    public void setScope(ScopeBean scope) {
        this.scope = scope;
    }

    public static class ScopeBean implements Parcelable {

        public String userid;
        public String loginsession;

        public ScopeBean() {
            // Reads the session and user ID as they are at this moment; both are null before
            // onLogin or the setters run.
            setLoginsession(BLSWebSocketImpl.getInstance().getLoginSession());
            setUserid(BLSWebSocketImpl.getInstance().getUserId());
        }

        public ScopeBean(Parcel in) {
            // The order userid then loginsession matches writeToParcel below.
            this.userid = in.readString();
            this.loginsession = in.readString();
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }


        public String getLoginsession() {
            return loginsession;
        }

        public void setLoginsession(String loginsession) {
            this.loginsession = loginsession;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.userid);
            parcel.writeString(this.loginsession);
        }

        public static final Creator<ScopeBean> CREATOR = new Creator<ScopeBean>() {
            @Override
            public ScopeBean createFromParcel(Parcel parcel) {
                return new ScopeBean(parcel);
            }

            @Override
            public ScopeBean[] newArray(int i) {
                return new ScopeBean[i];
            }
        };
    }
}
