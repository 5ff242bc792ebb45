package cn.com.broadlink.websocket.bean;

import cn.com.broadlink.base.BLBaseResult;

/**
 * Server timestamp and AES key (hex) that sign and encrypt a postAes request.
 */
public class ResultTimestamp extends BLBaseResult {

    public String timestamp;
    public String key;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
