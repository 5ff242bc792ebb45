/*
 * Stand-in for the maker's base SDK (cn.com.broadlink.base), which can't be had: only what this
 * library calls.
 */
package cn.com.broadlink.base;

/**
 * Told of each login; the account module of the base SDK calls it.
 */
public interface BLAccountLoginListener {

    void onLogin(BLLoginResult result);
}
