/*
 * Outgoing WebSocket message holding a type, a topic, a message ID and a JSON data object, which
 * can also be passed through an Android Parcel. The two content constructors stamp the message ID
 * from the shared instance's user ID and the current time, so login state should be set before
 * messages are built.
 */
package cn.com.broadlink.websocket.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.BLSWebSocketImpl;

public class ParamWssBase implements Parcelable {

    public String msgtype;
    public String topic;
    public String messageid;
    public JSONObject data;

    public ParamWssBase() {
    }

    public ParamWssBase(String topic, String msgtype, String data) {
        setMsgtype(msgtype);
        setTopic(topic);
        // Concatenation turns a missing user ID into the text null, for example null-1000 instead
        // of 42-1000.
        setMessageid(BLSWebSocketImpl.getInstance().getUserId() + "-" + System.currentTimeMillis());
        setData(data);
    }

    public ParamWssBase(String topic, String msgtype, JSONObject data) {
        setMsgtype(msgtype);
        setTopic(topic);
        setMessageid(BLSWebSocketImpl.getInstance().getUserId() + "-" + System.currentTimeMillis());
        setData(data);
    }


    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setData(String dataString) {
        // The string is parsed into a JSONObject here, so the field holds the parsed form rather
        // than the raw text.
        this.data = BLJSON.parseObject(dataString);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is msgtype, messageid, topic, data; the Parcel constructor must read in
        // exactly this order, and subclasses append their fields after it.
        dest.writeString(this.msgtype);
        dest.writeString(this.messageid);
        dest.writeString(this.topic);
        dest.writeSerializable(this.data);
    }

    public ParamWssBase(Parcel in) {
        this.msgtype = in.readString();
        this.messageid = in.readString();
        this.topic = in.readString();
        // The data object is restored through Java serialization and cast back, which relies on
        // JSONObject being Serializable.
        this.data = (JSONObject) in.readSerializable();
    }

    public static final Creator<ParamWssBase> CREATOR = new Creator<ParamWssBase>() {
        public ParamWssBase createFromParcel(Parcel source) {
            return new ParamWssBase(source);
        }

        public ParamWssBase[] newArray(int size) {
            return new ParamWssBase[size];
        }
    };
}
