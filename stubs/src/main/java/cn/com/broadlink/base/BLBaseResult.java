/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls.
 */
package cn.com.broadlink.base;

/**
 * Base of every reply: status 0 is success, any other status is an error code with msg.
 */
public class BLBaseResult {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(int error) {
        this.status = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean succeed() {
        return status == 0;
    }
}
