package com.dradanex.boot.auth.provider.config.properties;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.SsoTypeEnum;
import com.dradanex.boot.common.ParamIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 单点登录（第二版）配置：票据服务端与统一认证客户端
 */
@ConfigurationProperties(prefix = Sso2Properties.CONFIG_PREFIX)
public class Sso2Properties {

    public static final String CONFIG_PREFIX = "elitesland.authorization.sso2";

    /**
     * 票据服务端
     */
    private Server server = new Server();

    /**
     * 统一认证客户端（外部身份认证）
     */
    private UnifyClient unifyClient = new UnifyClient();

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public UnifyClient getUnifyClient() {
        return unifyClient;
    }

    public void setUnifyClient(UnifyClient unifyClient) {
        this.unifyClient = unifyClient;
    }

    /**
     * 票据服务端配置
     */
    public static class Server {

        /**
         * 以票据换取用户信息时是否验证客户端
         */
        private Boolean validateClient = true;

        /**
         * 票据有效期
         */
        private Duration ticketTtl = Duration.ofMinutes(5);

        /**
         * 票据使用后是否失效
         */
        private Boolean expireTicketOnUsed = true;

        public Boolean getValidateClient() {
            return validateClient;
        }

        public void setValidateClient(Boolean validateClient) {
            this.validateClient = validateClient;
        }

        public Duration getTicketTtl() {
            return ticketTtl;
        }

        public void setTicketTtl(Duration ticketTtl) {
            this.ticketTtl = ticketTtl;
        }

        public Boolean getExpireTicketOnUsed() {
            return expireTicketOnUsed;
        }

        public void setExpireTicketOnUsed(Boolean expireTicketOnUsed) {
            this.expireTicketOnUsed = expireTicketOnUsed;
        }
    }

    /**
     * 统一认证客户端配置
     */
    public static class UnifyClient {

        /**
         * 接入的外部认证方式
         */
        private List<UnifyClientProperty> clients = new ArrayList<>();

        public List<UnifyClientProperty> getClients() {
            return clients;
        }

        public void setClients(List<UnifyClientProperty> clients) {
            this.clients = clients;
        }
    }

    /**
     * 一种外部认证方式
     */
    public static class UnifyClientProperty {

        /**
         * 是否启用
         */
        private boolean enabled = true;

        /**
         * 认证编码，即请求参数ac
         */
        private String authCode;

        /**
         * 单点登录类型
         */
        private SsoTypeEnum ssoType;

        /**
         * 登录的客户端
         */
        private String clientId;

        /**
         * 认证信息的参数名称
         */
        private String paramName;

        /**
         * 认证信息所在位置
         */
        private ParamIn paramIn = ParamIn.QUERY;

        /**
         * 认证得到的账号类型
         */
        private InternalAuthenticationGranter.IdType idType = InternalAuthenticationGranter.IdType.USERNAME;

        /**
         * 单点登录类型的属性
         */
        private Map<String, Object> properties = new HashMap<>();

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getAuthCode() {
            return authCode;
        }

        public void setAuthCode(String authCode) {
            this.authCode = authCode;
        }

        public SsoTypeEnum getSsoType() {
            return ssoType;
        }

        public void setSsoType(SsoTypeEnum ssoType) {
            this.ssoType = ssoType;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getParamName() {
            return paramName;
        }

        public void setParamName(String paramName) {
            this.paramName = paramName;
        }

        public ParamIn getParamIn() {
            return paramIn;
        }

        public void setParamIn(ParamIn paramIn) {
            this.paramIn = paramIn;
        }

        public InternalAuthenticationGranter.IdType getIdType() {
            return idType;
        }

        public void setIdType(InternalAuthenticationGranter.IdType idType) {
            this.idType = idType;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public void setProperties(Map<String, Object> properties) {
            this.properties = properties;
        }
    }
}
