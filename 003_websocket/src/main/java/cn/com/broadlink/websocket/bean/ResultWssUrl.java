package cn.com.broadlink.websocket.bean;

import cn.com.broadlink.base.BLBaseResult;

/**
 * Reply of geturl: the websocket address to link to.
 */
public class ResultWssUrl extends BLBaseResult {

    public String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
