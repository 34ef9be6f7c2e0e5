package com.dradanex.boot.auth.client.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证授权配置
 */
@Data
@ConfigurationProperties(prefix = AuthorizationProperties.CONFIG_PREFIX)
public class AuthorizationProperties {

    public static final String CONFIG_PREFIX = "elitesland.authorization";

    /**
     * 认证方式：client（单客户端）、oauth2_resource（OAuth2资源服务）、oauth2_server（OAuth2认证服务）等
     */
    private String type;

    /**
     * 是否启用CSRF
     */
    private Boolean csrfEnabled = false;

    /**
     * 是否启用跨域配置
     */
    private Boolean corsEnabled = false;

    /**
     * 跨域配置
     */
    private List<CorsConfig> cors = new ArrayList<>();

    /**
     * 是否启用会话
     */
    private Boolean sessionEnabled = false;

    /**
     * 记住我的有效期
     */
    private Duration rememberMeTtl = Duration.ofDays(7);

    /**
     * 登录页，未认证时重定向到此页面（请求头X-Auth-Redirect为false时返回JSON）
     */
    private String loginPage;

    /**
     * 是否允许匿名访问，允许时仅拒绝列表需认证
     */
    private Boolean anonymousEnabled = false;

    /**
     * 允许匿名访问的地址
     */
    private Set<String> allowList = new HashSet<>();

    /**
     * 需认证的地址（允许匿名访问时有效）
     */
    private Set<String> rejectList = new HashSet<>();

    /**
     * 地址匹配方式
     */
    private RequestMatcherType requestMatcherType = RequestMatcherType.ANT;

    /**
     * 认证服务地址
     */
    private String issuerUrl;

    /**
     * token自动续期的时长，为空时不续期
     */
    private Duration tokenRenewal;

    /**
     * 同一token续期的最小间隔
     */
    private Duration tokenRenewalRate = Duration.ofMinutes(1);

    /**
     * 客户端token请求的最小间隔
     */
    private Duration tokenRequestRateLimit;

    /**
     * 重定向地址的前缀
     */
    private String redirectUriPrefix;

    /**
     * 角色前缀
     */
    private String rolePrefix = "ROLE_";

    /**
     * 地址匹配方式
     */
    public enum RequestMatcherType {
        MVC,
        ANT
    }

    /**
     * 跨域配置
     */
    @Data
    public static class CorsConfig {

        /**
         * 适用的地址
         */
        private String pathMatcher = "/**";

        private List<String> allowedOriginPatterns = new ArrayList<>();

        private List<String> allowedOrigins = new ArrayList<>();

        private List<String> allowedHeaders = new ArrayList<>();

        private List<String> exposeHeaders = new ArrayList<>();

        private List<String> allowedMethods = new ArrayList<>();

        private boolean allowCredentials = false;
    }
}
