/*
 * Holds one logged-in device of a user: its client ID, token ID, login time, login IP and user
 * agent. Every field is a String set through a plain setter with no checks, so the login time is
 * stored as text, not as a date type.
 */
package com.dradanex.boot.auth.provider.common.param;

import java.io.Serializable;

/**
 * 用户终端信息
 *
 */
public class UserLoginDeviceDTO implements Serializable {
    /**
     * The serial version is fixed so that serialized copies stay readable while the fields stay
     * the same.
     */
    private static final long serialVersionUID = -258471524286892264L;

    /**
     * 终端ID
     */
    private String clientId;

    /**
     * Token ID
     */
    private String token;

    /**
     * 登录时间
     */
    private String loginTime;

    /**
     * 登录IP
     */
    private String loginIp;

    /**
     * Raw user-agent text recorded for this device's login. It stays null unless setUserAgent is
     * called.
     */
    private String userAgent;

    public String getClientId() {
        return clientId;
    }

    public String getToken() {
        return token;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setLoginTime(final String loginTime) {
        this.loginTime = loginTime;
    }

    public void setLoginIp(final String loginIp) {
        this.loginIp = loginIp;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
}
