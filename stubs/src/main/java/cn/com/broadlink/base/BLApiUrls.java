/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls. The domain comes from the system property bl.api.domain, so runs point it at
 * this machine.
 */
package cn.com.broadlink.base;

public final class BLApiUrls {

    public static final class Family {

        /**
         * Address that answers a fresh AES key and the server's timestamp.
         */
        public static String URL_KEY_ADN_TIMESTRATRAMP() {
            return System.getProperty("bl.api.domain", "http://localhost") + "/family/keyandtimestamp";
        }
    }
}
