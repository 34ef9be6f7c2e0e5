/*
 * Holds the settings for one kind of single sign-on conversion: the name of the parameter that
 * carries the credential, where it is read from (query by default), the id type (username by
 * default) and a client id. Callers set the fields through the setters and then call validate
 * before using them.
 */
package com.dradanex.boot.auth.provider.sso2.common;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.common.ParamIn;

import java.io.Serializable;

/**
 * 单点登录属性配置定义
 *
 */
public class SsoConvertProperty implements Serializable {

    private static final long serialVersionUID = 8029817318666726320L;

    /**
     * 认证信息参数名称
     */
    private String paramName;

    /**
     * 认证信息所在位置
     */
    private ParamIn paramIn = ParamIn.QUERY;

    /**
     * id类型
     */
    private InternalAuthenticationGranter.IdType idType = InternalAuthenticationGranter.IdType.USERNAME;

    /*
     * 客户端标识
     */
    private String clientId;

    /**
     * Only paramName and idType are checked, so paramIn and clientId may still be null here.
     * Hutool's Assert throws IllegalArgumentException with the given message on the first failed
     * check.
     */
    public void validate() {
        Assert.notBlank(paramName, "参数名称不能为空");
        Assert.notNull(idType, "idType不能为空");
    }

    // region getter/setter

    public String getParamName() {
        return paramName;
    }

    public ParamIn getParamIn() {
        return paramIn;
    }

    public InternalAuthenticationGranter.IdType getIdType() {
        return idType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamIn(ParamIn paramIn) {
        this.paramIn = paramIn;
    }

    public void setIdType(InternalAuthenticationGranter.IdType idType) {
        this.idType = idType;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    // endregion
}
