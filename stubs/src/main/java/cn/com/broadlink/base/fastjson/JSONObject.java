/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base.fastjson), which can't be had: it hands
 * on to com.alibaba:fastjson.
 */
package cn.com.broadlink.base.fastjson;

public class JSONObject extends com.alibaba.fastjson.JSONObject {
}
