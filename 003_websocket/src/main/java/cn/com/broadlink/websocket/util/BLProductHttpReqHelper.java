/*
 * Sends HTTP requests, parses each JSON reply into a result type chosen at construction, and
 * reports local failures by setting error codes and messages on that same result object. get and
 * the two download-by-GET methods turn the param object's fields into a query string through
 * genQueryUrl, while post, postAes and downloadPost send the param as a JSON body. Apart from the
 * timestamp fetch, each request carries headers from BLSWebSocketImpl's generateHead and its HTTP
 * timeout. postAes also relies on a static cached timestamp and key shared by all helper
 * instances. It refreshes them when they are absent or too old, then signs and encrypts the body.
 */
package cn.com.broadlink.websocket.util;

import android.os.Parcelable;
import android.text.TextUtils;

import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseHttpAccessor;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.base.BLTrustManagerV2;
import cn.com.broadlink.base.fastjson.BLJSON;
import cn.com.broadlink.base.fastjson.JSONObject;
import cn.com.broadlink.websocket.BLSWebSocketImpl;
import cn.com.broadlink.websocket.bean.ResultTimestamp;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.TrustManager;

public class BLProductHttpReqHelper<Param, Result extends BLBaseResult> {

    /**
     * Target class for JSON parsing, also instantiated once in the constructor so that early
     * errors have an object to be recorded on.
     */
    public Class<Result> mClass;
    /**
     * Shared across calls on this helper: error paths overwrite the error and message on the
     * current object, while a successful parse replaces it, so a caller reusing one helper may get
     * back the same object it received from an earlier call.
     */
    public Result        mResult;

    /**
     * Static, so one cached timestamp reply and its key serve every helper instance in the
     * process; it is only stored after a reply whose succeed() is true.
     */
    public static ResultTimestamp mCacheTimestamp;
    // 两小时
    public static final int       TIMESTAMP_INVALIDATE = 2 * 60 * 60 * 1000;
    /**
     * Wall-clock millis when mCacheTimestamp was last stored; postAes refreshes once the
     * difference reaches 7,200,000 ms (2 × 60 × 60 × 1000).
     */
    public static long            mCacheTime;

    /**
     * Creates the result instance reflectively, so Result needs an accessible no-argument
     * constructor; the two exceptions are only printed.
     */
    public BLProductHttpReqHelper(Class<Result> cls) {
        mClass = cls;
        try {
            mResult = mClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    // Appends the non-null fields of the param as query parameters
    private String genQueryUrl(String path, Param param) {
        String url = path;

        if (param == null) {
            return url;
        }

        Field[] fields = param.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // setAccessible lets private fields be read; an IllegalAccessException for one field
            // only prints and moves on to the next field.
            field.setAccessible(true);
            try {
                Object object = field.get(param);
                if (object == null) {
                    continue;
                }
                // A Parcelable's static CREATOR field would otherwise be turned into a query
                // value, so Creator instances are skipped.
                if (object instanceof Parcelable.Creator<?>) {
                    continue;
                }

                String value = String.valueOf(object);
                // The first appended pair opens the query with "?" unless the path already
                // contains one, in which case every pair is joined with "&".
                if (!url.contains("?")) {
                    url += "?";
                } else {
                    url += "&";
                }

                // Only the value is URL-encoded; the field name goes in as written.
                url += String.format("%s=%s", field.getName(), URLEncoder.encode(value, "UTF-8"));

            } catch (IllegalAccessException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    public Result get(String url, Param param) {

        // -3002 marks a missing url and returns before any request is made.
        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        String queryUrl = genQueryUrl(url, param);

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        // A null or empty body becomes -3006; otherwise the text is parsed into mClass, and any
        // parse exception becomes -3107 with the exception's message.
        String result = BLBaseHttpAccessor.get(queryUrl, null, headMap, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        if (TextUtils.isEmpty(result)) {
            mResult.setError(-3006);
            mResult.setMsg("server return null");
        } else {
            try {
                mResult = JSONObject.parseObject(result, mClass);
            } catch (Exception e) {
                mResult.setError(-3107);
                mResult.setMsg(e.getMessage());
            }
        }
        return mResult;
    }

    public Result post(String url, Param param) {

        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        byte[] body = null;
        if (param == null) {
            body = null;
        } else {
            // The param is serialized with BLJSON and encoded by getBytes() with the platform
            // default charset; a null param sends no body.
            body = BLJSON.toJSONString(param).getBytes();
        }

        String result = BLBaseHttpAccessor.post(url, headMap, body, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        if (TextUtils.isEmpty(result)) {
            mResult.setError(-3006);
            mResult.setMsg("server return null");
        } else {
            try {
                mResult = JSONObject.parseObject(result, mClass);
            } catch (Exception e) {
                mResult.setError(-3107);
                mResult.setMsg(e.getMessage());
            }
        }
        return mResult;
    }

    public Result downloadPost(String url, Param param, String path, String filename) {

        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        byte[] body = null;
        if (param == null) {
            body = null;
        } else {
            body = BLJSON.toJSONString(param).getBytes();
        }

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        int returnCode = BLBaseHttpAccessor.download(url, headMap, body, path, filename, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        // Only a return value of exactly 200 counts as success; any other value is reported as
        // -3001 with that value in the message.
        if (returnCode == 200) {
            mResult.setError(0);
            mResult.setMsg("success");
        } else {
            mResult.setError(-3001);
            mResult.setMsg("server return " + returnCode);
        }
        return mResult;
    }

    public Result postAes(String url, Param param) {

        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        byte[] body = null;
        if (param == null) {
            body = null;
        } else {
            body = BLJSON.toJSONString(param).getBytes();
        }

        // A null param skips timestamp fetching, signing and encryption, so the post goes out with
        // no body and no token or timestamp headers.
        if (body != null) {
            // Refetch when nothing is cached or the cache is at least two hours old; a timestamp
            // stored at time T is reused until T + 7,200,000 ms.
            if (mCacheTimestamp == null || System.currentTimeMillis() - mCacheTime >= TIMESTAMP_INVALIDATE) {
                String timestampUrl = BLApiUrls.Family.URL_KEY_ADN_TIMESTRATRAMP();
                // This request carries no generated headers, only the timeout and trust manager.
                String timestampReply = BLBaseHttpAccessor.get(timestampUrl, null, null, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});

                // A null reply, or one that fails succeed(), leaves the cache untouched, so an
                // older cached timestamp, if any, stays in use; only a parse exception aborts
                // here.
                if (timestampReply != null) {
                    try {
                        ResultTimestamp result = BLJSON.parseObject(timestampReply, ResultTimestamp.class);
                        if (result != null && result.succeed()) {
                            mCacheTime = System.currentTimeMillis();
                            mCacheTimestamp = result;
                        }
                    } catch (Exception e) {
                        mResult.setError(-3001);
                        mResult.setMsg("get timestamp fail.");
                        return mResult;
                    }
                }
            }

            // Null here only when no timestamp has ever been cached successfully, so the post is
            // refused with -3001.
            if (mCacheTimestamp == null) {
                mResult.setError(-3001);
                mResult.setMsg("get timestamp fail.");
                return mResult;
            }

            String salt = "YOUR_TOKEN_SALT";
            // The token is the MD5 of the param JSON, the salt string, the cached timestamp and
            // the current user id, joined in that order; the param is serialized again for this,
            // and again for the encryption below.
            String strSign = BLJSON.toJSONString(param) + salt + mCacheTimestamp.getTimestamp() + BLSWebSocketImpl.getInstance().getUserId();
            String sign = BLCommonTools.md5(strSign);
            headMap.put("token", sign);
            headMap.put("timestamp", mCacheTimestamp.getTimestamp());

            BLCommonTools.debug("http header token set");
            BLCommonTools.debug("http header timestamp: " + mCacheTimestamp.getTimestamp());

            // The cached key string is converted to bytes and used to encrypt the JSON, replacing
            // the plain body built above while the token and timestamp headers stay set.
            byte[] keys = BLCommonTools.parseStringToByte(mCacheTimestamp.getKey());

            body = BLCommonTools.aesNoPadding(keys, BLJSON.toJSONString(param));
        }

        String result = BLBaseHttpAccessor.post(url, headMap, body, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        if (TextUtils.isEmpty(result)) {
            mResult.setError(-3006);
            mResult.setMsg("server return null");
        } else {
            try {
                mResult = JSONObject.parseObject(result, mClass);
            } catch (Exception e) {
                mResult.setError(-3107);
                mResult.setMsg(e.getMessage());
            }
        }
        return mResult;
    }

    public Result downloadGet(String url, String path, Param param, String downloadPath) {
        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        if (!TextUtils.isEmpty(path)) {
            if (url.endsWith("/") && path.startsWith("/")) {
                path = path.substring(1);
                url += path;
            } else if (!url.endsWith("/") && !path.startsWith("/")) {
                url += "/";
                url += path;
            } else {
                url += path;
            }
        }

        String queryUrl = genQueryUrl(url, param);

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        // The reply is fetched as raw bytes so it can be either a JSON result or file content.
        byte[] result = BLBaseHttpAccessor.getResultBytes(queryUrl, null, headMap, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        if (result == null || result.length <= 0) {
            mResult.setError(-3006);
            mResult.setMsg("server return null");
        } else {
            try {
                // If the bytes parse as the result class, that result is returned and nothing is
                // written; only a parse failure makes the bytes count as the downloaded file.
                mResult = JSONObject.parseObject(new String(result), mClass);
            } catch (Exception e) {
                File file = new File(downloadPath);
                try {
                    // An existing file is deleted and recreated before writing, so the download
                    // replaces earlier content; each failing step sets -3001 with the path in the
                    // message.
                    if (file.exists() && !file.delete()) {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("delete file %s failed.", downloadPath));
                    } else if (!file.createNewFile()) {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("create file %s failed.", downloadPath));
                    } else if (BLFileUtils.saveBytesToFile(result, file)) {
                        // When parsing failed, mResult was not replaced, so status and message are
                        // written onto the object from before this call.
                        mResult.setStatus(0);
                        mResult.setMsg("success");
                    } else {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("write file %s failed.", downloadPath));
                    }
                } catch (IOException e1) {
                    mResult.setError(-3001);
                    mResult.setMsg(e1.getMessage());
                }
            }
        }
        return mResult;
    }

    /**
     * Same fetch and JSON-or-file decision as downloadGet, but the saved archive is then handed to
     * upZipFile with unZipPathFile and deleted afterwards.
     */
    public Result downloadGetAndUnZip(String url, String path, Param param, String downloadPath, String unZipPathFile) {
        if (url == null) {
            mResult.setError(-3002);
            mResult.setMsg("url null");
            return mResult;
        }

        if (!TextUtils.isEmpty(path)) {
            if (url.endsWith("/") && path.startsWith("/")) {
                path = path.substring(1);
                url += path;
            } else if (!url.endsWith("/") && !path.startsWith("/")) {
                url += "/";
                url += path;
            } else {
                url += path;
            }
        }

        String queryUrl = genQueryUrl(url, param);

        Map<String, String> headMap = BLSWebSocketImpl.getInstance().generateHead(null);

        byte[] result = BLBaseHttpAccessor.getResultBytes(queryUrl, null, headMap, BLSWebSocketImpl.getInstance().getHttpTimeout(), new TrustManager[]{BLTrustManagerV2.getInstance()});
        if (result == null || result.length <= 0) {
            mResult.setError(-3006);
            mResult.setMsg("server return null");
        } else {
            try {
                mResult = JSONObject.parseObject(new String(result), mClass);
            } catch (Exception e) {
                File file = new File(downloadPath);
                File unzipFile = new File(unZipPathFile);
                try {
                    if (file.exists() && !file.delete()) {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("delete file %s failed.", downloadPath));
                    } else if (!file.createNewFile()) {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("create file %s failed.", downloadPath));
                    } else if (BLFileUtils.saveBytesToFile(result, file)) {
                        // Before extracting, any existing file at unZipPathFile is deleted and an
                        // empty one is created; a failure in either step returns at once with
                        // -3001.
                        if (unzipFile.exists() && !unzipFile.delete()) {
                            mResult.setError(-3001);
                            mResult.setMsg(String.format("delete file %s failed.", unZipPathFile));
                            return mResult;
                        } else if (!unzipFile.createNewFile()) {
                            mResult.setError(-3001);
                            mResult.setMsg(String.format("create file %s failed.", unZipPathFile));
                            return mResult;
                        }
                        // upZipFile's outcome is not inspected here: the archive is then removed
                        // and success reported, while an exception it throws reaches the catches
                        // below as -3001.
                        BLCommonTools.upZipFile(file, unZipPathFile);

                        if (file.exists()) {
                            file.delete();
                        }
                        mResult.setStatus(0);
                        mResult.setMsg("success");
                    } else {
                        mResult.setError(-3001);
                        mResult.setMsg(String.format("write file %s failed.", unZipPathFile));
                    }
                } catch (IOException e1) {
                    mResult.setError(-3001);
                    mResult.setMsg(e1.getMessage());
                } catch (Exception e1) {
                    mResult.setError(-3001);
                    mResult.setMsg(e1.getMessage());

                }
            }
        }
        return mResult;
    }

}
