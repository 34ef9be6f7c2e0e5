package com.dradanex.boot.auth.provider.config.servlet;

import com.dradanex.boot.auth.client.config.security.AbstractServletSecurityConfig;
import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.config.LoginSupportConfig;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.handler.OAuth2ServerAuthenticationFailureHandler;
import com.dradanex.boot.auth.provider.security.configurer.LoginFilterSecurityConfigurer;
import com.dradanex.boot.auth.provider.security.configurer.support.LoginFilterCustomizer;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.cloudt.common.base.ApiResult;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * 单体应用的认证配置（elitesland.authorization.type=single）：应用自身登录（POST /oauth/login）并签发token，不提供OAuth2服务端
 */
@ConditionalOnProperty(prefix = "elitesland.authorization", name = "type", havingValue = "single")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import(LoginSupportConfig.class)
public class ServletSingleConfig extends AbstractServletSecurityConfig {

    @Bean(SECURITY_CHAIN_DEFAULT)
    @ConditionalOnMissingBean(name = SECURITY_CHAIN_DEFAULT)
    public SecurityFilterChain defaultSecurityFilterChain(HttpSecurity http, TokenGenerator tokenGenerator,
                                                          ObjectProvider<LoginFilterCustomizer<HttpSecurity>> loginFilterCustomizers) throws Exception {
        DelegateAuthenticationCallable authenticationCallable = DelegateAuthenticationCallable.getInstance();
        super.defaultSecurityConfig(http)
                .apply(new LoginFilterSecurityConfigurer<>(loginFilterCustomizers))
                .successHandler((request, response, authentication) -> {
                    OAuthToken token = tokenGenerator.generate(authentication);
                    ApiResult<OAuthToken> result = ApiResult.ok(token);
                    request.setAttribute("cloudtLoginResult", result);
                    // 回调（如写入票据cookie）在写响应之前
                    authenticationCallable.onLogin(request, response, token.getAccessToken(), authentication);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                    response.getWriter().write(ObjectMapperFactory.instance().writeValueAsString(result));
                })
                .failureHandler(new OAuth2ServerAuthenticationFailureHandler(authenticationCallable, null));
        return http.build();
    }
}
