package com.dradanex.boot.auth.provider.sso2.support.convert.properties;

import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * LDAP方式单点登录的属性：认证信息为Basic格式（Base64的“账号:密码”）
 */
@Getter
@Setter
public class LdapSsoConvertProperty extends SsoConvertProperty {
    private static final long serialVersionUID = 5417294061832790418L;

    /**
     * LDAP服务地址（一个时可为字符串）
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private String[] urls;

    /**
     * 查询的基础DN
     */
    private String base;

    /**
     * 登录LDAP服务的账号（DN）
     */
    private String username;

    /**
     * 登录LDAP服务的密码
     */
    private String password;

    private Boolean anonymousReadOnly;

    private Map<String, Object> baseEnvironment;

    /**
     * 账号对应的LDAP属性名
     */
    private String loginAttributeName = "uid";

    /**
     * 附加的LDAP属性条件
     */
    private Map<String, Object> loginAttributes = new HashMap<>();

    /**
     * LdapTemplate配置
     */
    private Template template = new Template();

    /**
     * LdapTemplate配置
     */
    @Getter
    @Setter
    public static class Template implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean ignorePartialResultException = false;

        private boolean ignoreNameNotFoundException = false;

        private boolean ignoreSizeLimitExceededException = true;
    }
}
