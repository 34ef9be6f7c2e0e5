package com.dradanex.boot.auth.provider.config.properties;

import com.dradanex.boot.auth.provider.common.LoginAccountType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * LDAP认证配置
 */
@ConfigurationProperties(prefix = LdapProperties.CONFIG_PREFIX)
public class LdapProperties {

    public static final String CONFIG_PREFIX = "elitesland.authorization.ldap";

    /**
     * 是否启用LDAP登录
     */
    private boolean enabled = false;

    /**
     * LDAP服务地址
     */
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

    /**
     * 是否只读匿名访问
     */
    private Boolean anonymousReadOnly;

    /**
     * LDAP环境参数
     */
    private Map<String, Object> baseEnvironment = new HashMap<>();

    /**
     * 登录账号对应的LDAP属性名
     */
    private String loginAttributeName = "uid";

    /**
     * 登录时附加的LDAP属性条件
     */
    private Map<String, Object> loginAttributes = new HashMap<>();

    /**
     * LDAP认证通过后按何种账号加载用户
     */
    private LoginAccountType loginAccountType = LoginAccountType.USERNAME;

    /**
     * 认证失败的提示
     */
    private String authenticatedFailMsg;

    /**
     * LdapTemplate配置
     */
    private Template template = new Template();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getAnonymousReadOnly() {
        return anonymousReadOnly;
    }

    public void setAnonymousReadOnly(Boolean anonymousReadOnly) {
        this.anonymousReadOnly = anonymousReadOnly;
    }

    public Map<String, Object> getBaseEnvironment() {
        return baseEnvironment;
    }

    public void setBaseEnvironment(Map<String, Object> baseEnvironment) {
        this.baseEnvironment = baseEnvironment;
    }

    public String getLoginAttributeName() {
        return loginAttributeName;
    }

    public void setLoginAttributeName(String loginAttributeName) {
        this.loginAttributeName = loginAttributeName;
    }

    public Map<String, Object> getLoginAttributes() {
        return loginAttributes;
    }

    public void setLoginAttributes(Map<String, Object> loginAttributes) {
        this.loginAttributes = loginAttributes;
    }

    public LoginAccountType getLoginAccountType() {
        return loginAccountType;
    }

    public void setLoginAccountType(LoginAccountType loginAccountType) {
        this.loginAccountType = loginAccountType;
    }

    public String getAuthenticatedFailMsg() {
        return authenticatedFailMsg;
    }

    public void setAuthenticatedFailMsg(String authenticatedFailMsg) {
        this.authenticatedFailMsg = authenticatedFailMsg;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    /**
     * LdapTemplate配置
     */
    public static class Template {

        /**
         * 是否忽略PartialResultException
         */
        private boolean ignorePartialResultException = false;

        /**
         * 是否忽略NameNotFoundException
         */
        private boolean ignoreNameNotFoundException = false;

        /**
         * 是否忽略SizeLimitExceededException
         */
        private boolean ignoreSizeLimitExceededException = true;

        public boolean isIgnorePartialResultException() {
            return ignorePartialResultException;
        }

        public void setIgnorePartialResultException(boolean ignorePartialResultException) {
            this.ignorePartialResultException = ignorePartialResultException;
        }

        public boolean isIgnoreNameNotFoundException() {
            return ignoreNameNotFoundException;
        }

        public void setIgnoreNameNotFoundException(boolean ignoreNameNotFoundException) {
            this.ignoreNameNotFoundException = ignoreNameNotFoundException;
        }

        public boolean isIgnoreSizeLimitExceededException() {
            return ignoreSizeLimitExceededException;
        }

        public void setIgnoreSizeLimitExceededException(boolean ignoreSizeLimitExceededException) {
            this.ignoreSizeLimitExceededException = ignoreSizeLimitExceededException;
        }
    }
}
