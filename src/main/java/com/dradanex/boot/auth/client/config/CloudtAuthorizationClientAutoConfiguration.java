package com.dradanex.boot.auth.client.config;

import com.dradanex.boot.CloudtSecurityDefaultAutoConfiguration;
import com.dradanex.boot.auth.client.config.security.OAuth2ResourceServletSecurityConfig;
import com.dradanex.boot.auth.client.config.security.SingleClientServletSecurityConfig;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.boot.util.JwtUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.nimbusds.jose.jwk.RSAKey;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 认证客户端配置：认证参数、web安全配置（按elitesland.authorization.type）及JwtDecoder
 * <p>
 * JwtDecoder优先使用应用提供的RSAKey，否则使用认证服务（issuer-url）的JWK
 */
@ConditionalOnClass(SecurityFilterChain.class)
@EnableConfigurationProperties(AuthorizationProperties.class)
@Import({SingleClientServletSecurityConfig.class, OAuth2ResourceServletSecurityConfig.class})
@AutoConfigureAfter(CloudtAuthorizationCacheAutoConfiguration.class)
@AutoConfigureBefore({SecurityAutoConfiguration.class, ManagementWebSecurityAutoConfiguration.class,
        CloudtSecurityDefaultAutoConfiguration.class})
public class CloudtAuthorizationClientAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = AuthorizationProperties.CONFIG_PREFIX, name = "type")
    public JwtDecoder jwtDecoder(AuthorizationProperties authorizationProperties, ObjectProvider<RSAKey> rsaKeyProvider) {
        RSAKey rsaKey = rsaKeyProvider.getIfAvailable();
        if (rsaKey != null) {
            return JwtUtil.buildJwtDecoder(rsaKey);
        }
        String issuerUrl = authorizationProperties.getIssuerUrl();
        Assert.isTrue(StringUtils.hasText(issuerUrl), "未提供RSAKey，也未配置认证服务地址elitesland.authorization.issuer-url");
        return NimbusJwtDecoder.withJwkSetUri(StringUtils.trimTrailingCharacter(issuerUrl, '/') + "/oauth2/jwks").build();
    }

    /**
     * 当前用户由Spring Security上下文获取
     */
    @Bean
    @ConditionalOnMissingBean
    public UserDetailProvider userDetailProvider() {
        return new UserDetailProvider() {
            @Override
            public GeneralUserDetails currentUser() {
                return SecurityContextUtil.currentUser();
            }

            @Override
            public GeneralUserDetails getByToken(String token) {
                return SecurityContextUtil.convertToken(token);
            }
        };
    }
}
