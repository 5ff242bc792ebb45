/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls, and the setters a caller needs to fill it.
 */
package cn.com.broadlink.base;

public class BLLoginResult extends BLBaseResult {

    private String userid;
    private String loginsession;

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
}
