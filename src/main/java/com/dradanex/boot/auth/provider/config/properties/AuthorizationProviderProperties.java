package com.dradanex.boot.auth.provider.config.properties;

import com.dradanex.boot.auth.provider.common.LoginDeviceLimitStrategy;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * 认证服务（授权中心）配置
 */
@ConfigurationProperties(prefix = AuthorizationProviderProperties.CONFIG_PREFIX)
public class AuthorizationProviderProperties {

    public static final String CONFIG_PREFIX = "elitesland.authorization.provider";

    /**
     * 登录配置
     */
    @NestedConfigurationProperty
    private Login login = new Login();

    /**
     * 微信接口
     */
    @NestedConfigurationProperty
    private Server wechat = new Server("https://api.weixin.qq.com");

    /**
     * 支付宝开放平台接口
     */
    @NestedConfigurationProperty
    private Server alipay = new Server("https://openapi.alipay.com/gateway.do");

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public Server getWechat() {
        return wechat;
    }

    public void setWechat(Server wechat) {
        this.wechat = wechat;
    }

    public Server getAlipay() {
        return alipay;
    }

    public void setAlipay(Server alipay) {
        this.alipay = alipay;
    }

    /**
     * 登录配置
     */
    public static class Login {

        /**
         * 写入token的登录请求参数
         */
        private List<String> tokenPayloads = new ArrayList<>();

        /**
         * 是否允许登录时自动注册账号（请求参数auto_register为true时）
         */
        private Boolean autoRegister = false;

        /**
         * 同一账号多个终端登录时的限制策略
         */
        private LoginDeviceLimitStrategy deviceLimitStrategy = LoginDeviceLimitStrategy.NO_LIMIT;

        public List<String> getTokenPayloads() {
            return tokenPayloads;
        }

        public void setTokenPayloads(List<String> tokenPayloads) {
            this.tokenPayloads = tokenPayloads;
        }

        public Boolean getAutoRegister() {
            return autoRegister;
        }

        public void setAutoRegister(Boolean autoRegister) {
            this.autoRegister = autoRegister;
        }

        public LoginDeviceLimitStrategy getDeviceLimitStrategy() {
            return deviceLimitStrategy;
        }

        public void setDeviceLimitStrategy(LoginDeviceLimitStrategy deviceLimitStrategy) {
            this.deviceLimitStrategy = deviceLimitStrategy;
        }
    }

    /**
     * 外部服务的地址
     */
    public static class Server {

        /**
         * 服务地址
         */
        private String serverUrl;

        public Server() {
        }

        public Server(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }
    }
}
