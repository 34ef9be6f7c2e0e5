/*
 * Holds a user's type together with an optional identity id, both as plain strings; nothing here
 * checks either value, and the one-argument constructor leaves identityId null.
 */
package com.dradanex.cloudt.system.dto;

import java.io.Serializable;

/**
 * 用户类型
 *
 */
public class SysUserType implements Serializable {

    private static final long serialVersionUID = 4635790506058015677L;

    /**
     * 类型
     */

    private String userType;

    /**
     * 身份Id
     */
    private String identityId;

    public SysUserType() {
    }

    public SysUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Sets both fields as given, without checking either one for null or blank.
     */
    public SysUserType(String userType, String identityId) {
        this.userType = userType;
        this.identityId = identityId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

}
