package example.security;

import com.dradanex.boot.security.common.support.PermissionMetadataProvider;
import com.dradanex.cloudt.system.provider.dto.SysApiPermissionMetadataDTO;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.text.ParseException;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;

/**
 * 示例的认证配置：签发与校验token的密钥（启动时生成），OAuth2客户端及授权信息，接口权限元数据
 */
@Configuration(proxyBeanMethods = false)
public class ExampleSecurityConfig {

    /**
     * 配置了example.jwk（JWK格式，含私钥）时使用该密钥，否则启动时生成
     */
    @Bean
    public RSAKey rsaKey(@Value("${example.jwk:}") String jwk) throws JOSEException, ParseException {
        return jwk.isBlank() ? new RSAKeyGenerator(2048).keyID("cloudt-example").generate() : RSAKey.parse(jwk);
    }

    /**
     * OAuth2客户端：示例程序自身（授权码、客户端模式）与合作方（客户端模式，租户t001）
     */
    @Bean
    public RegisteredClientRepository registeredClientRepository(
            @Value("${elitesland.authorization.sdk.cas-client.oauth2-client.redirect-url}") String redirectUri) {
        TokenSettings tokenSettings = TokenSettings.builder().accessTokenTimeToLive(Duration.ofHours(1)).build();
        RegisteredClient example = RegisteredClient.withId("cloudt-example")
                .clientId("cloudt-example")
                .clientSecret("{noop}example-secret")
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .redirectUri(redirectUri)
                .scope(OidcScopes.OPENID)
                .scope(OidcScopes.PROFILE)
                .clientSettings(ClientSettings.builder().requireAuthorizationConsent(false).build())
                .tokenSettings(tokenSettings)
                .build();
        RegisteredClient partner = RegisteredClient.withId("partner-app")
                .clientId("partner-app")
                .clientSecret("{noop}partner-secret")
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                // 授权的租户编码（token的yst_au_tt，限制请求头X-Tenant-Code）
                .clientSettings(ClientSettings.builder().setting("tenant", "t001").build())
                .tokenSettings(tokenSettings)
                .build();
        return new InMemoryRegisteredClientRepository(example, partner);
    }

    @Bean
    public OAuth2AuthorizationService oAuth2AuthorizationService() {
        return new InMemoryOAuth2AuthorizationService();
    }

    /**
     * 订单接口需要角色ORDER_ADMIN
     */
    @Bean
    public PermissionMetadataProvider permissionMetadataProvider() {
        SysApiPermissionMetadataDTO orders = new SysApiPermissionMetadataDTO();
        orders.setUri("/api/orders/**");
        orders.setMethod("GET");
        orders.setRoleCodes(Set.of("ORDER_ADMIN"));
        return (currentUser, appCodes) -> List.of(orders);
    }
}
