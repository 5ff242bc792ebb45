/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base.fastjson), which can't be had: it hands
 * on to com.alibaba:fastjson.
 */
package cn.com.broadlink.base.fastjson;

import com.alibaba.fastjson.JSON;

public abstract class BLJSON extends JSON {

    /**
     * The text as this package's JSONObject; null for null text.
     */
    public static JSONObject parseObject(String text) {
        return parseObject(text, JSONObject.class);
    }
}
