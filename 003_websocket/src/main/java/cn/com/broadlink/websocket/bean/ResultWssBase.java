package cn.com.broadlink.websocket.bean;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.fastjson.JSONObject;

/**
 * JSON reply envelope from the relay, the counterpart of ParamWssBase: msgtype is the request's
 * type with a trailing "k", and status and msg tell the outcome.
 */
public class ResultWssBase extends BLBaseResult {

    public String msgtype;
    public String topic;
    public String messageid;
    public JSONObject data;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
