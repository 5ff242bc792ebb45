/*
 * Holds the string constants exchanged with the relay server: topic names, request message types,
 * and reply types. The relay type enum turns into its lowercase wire value when converted to a
 * string.
 */
package cn.com.broadlink.websocket.constant;

public class BLSWebSocketConstants {


    public static final class TOPIC {
        public static final String DEV_PUSH = "devpush";
        public static final String SENCE_STATUS = "scenestatus";
    }

    /**
     * Each reply type is the matching MSG_TYPE value with a trailing "k", for example "ping" is
     * answered by "pingk". BLSWebSocketClient.onMessage switches on these values to route replies.
     */
    public static final class MSG_TYPE_RET {
        public static final String INIT = "initk";
        public static final String SUB = "subk";
        public static final String SUBRESET = "subresetk";
        public static final String UNSUB = "unsubk";
        public static final String PUSH = "pushk";
        public static final String PING = "pingk";
        public static final String QUERY = "queryk";
        public static final String REFRESH_STATE = "refreshstatek";
    }

    public static final class MSG_TYPE {
        public static final String INIT = "init";
        public static final String SUB = "sub";
        public static final String SUB_RESET = "subreset";
        public static final String UNSUB = "unsub";
        public static final String PUSH = "push";
        public static final String PING = "ping";
        public static final String QUERY = "query";
        public static final String REFRESH_STATE = "refreshstate";
    }


    public static enum RELAY_TYPE {

        SINGLE("single"),

        SHARE("share");

        public final String type;

        private RELAY_TYPE(String type) {
            this.type = type;
        }

        /**
         * Returns the wire value rather than the constant name, so SHARE becomes "share" wherever
         * it is formatted or concatenated.
         */
        @Override
        public String toString() {
            return this.type;
        }
    }
}
