/*
 * Issues a signed JWT access token for an authenticated user and wraps it as an OAuthToken
 * response. generate builds the header and claims, lets an optional customizer change them through
 * a JwtEncodingContext, and encodes them with the injected JwtEncoder. It then turns the result
 * into a bearer token whose lifetime is given in seconds. The token lifetime is read from
 * TokenPropertiesProvider on every call. A customizer takes effect only for generate calls made
 * after setTokenCustomizer.
 */
package com.dradanex.boot.auth.provider.security.generator.token;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.config.properties.TokenProperties;
import com.dradanex.boot.auth.provider.security.TokenPropertiesProvider;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;

/**
 * JWT令牌生成器
 */
public class JwtTokenGenerator implements TokenGenerator {

    private static final Logger log = LogManager.getLogger(JwtTokenGenerator.class);
    /**
     * Fixed issuer written into every token; the customizer may still replace it through the
     * shared claims builder.
     */
    private final static String ISSUER_DEFAULT = "cloudt";

    private final JwtEncoder jwtEncoder;
    private final TokenPropertiesProvider tokenPropertiesProvider; // 配置参数类
    /**
     * Optional and not final; when null, tokens carry only the claims built in generateJwt.
     */
    private OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer;

    public JwtTokenGenerator(JwtEncoder jwtEncoder, TokenPropertiesProvider tokenPropertiesProvider) {
        this.jwtEncoder = jwtEncoder;
        this.tokenPropertiesProvider = tokenPropertiesProvider;
    }

    @Override
    public OAuthToken generate(Authentication authentication) {
        // JWT令牌生成
        Jwt jwt = generateJwt(authentication);
        // 转换为OAuthToken
        return convertToken(jwt);
    }

    public void setTokenCustomizer(OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer) {
        this.tokenCustomizer = tokenCustomizer;
    }

    private Jwt generateJwt(Authentication authentication) {
        Instant issuedAt = Instant.now();
        // Subject and audience both come from the authentication name. For example, user "alice"
        // yields sub "alice" and aud ["alice"].
        JwtClaimsSet.Builder claimBuilder = JwtClaimsSet.builder()
                .issuer(ISSUER_DEFAULT)
                .subject(authentication.getName())
                .audience(Collections.singletonList(authentication.getName()))
                .issuedAt(issuedAt);

        // A null lifetime leaves out the exp claim, and convertToken then reports -1.
        Duration ttl = cachePrincipalDuration();
        if(ttl != null) {
            claimBuilder.expiresAt(issuedAt.plus(ttl));
        }

        JwsHeader.Builder headersBuilder = JwsHeader.with(SignatureAlgorithm.RS256);

        // The context wraps the same header and claims builders, so a customizer that edits them
        // through the context changes what is encoded below.
        JwtEncodingContext.Builder jwtContextBuilder = JwtEncodingContext.with(headersBuilder, claimBuilder)
                .principal(authentication)
                .tokenType(OAuth2TokenType.ACCESS_TOKEN)
                .authorizationGrantType(AuthorizationGrantType.JWT_BEARER);
        JwtEncodingContext jwtContext = jwtContextBuilder.build();
        // 添加自定义信息
        if(tokenCustomizer != null) {
            tokenCustomizer.customize(jwtContext);
        }

        // Building only after customize is what lets customizer changes reach the encoded token;
        // building earlier would drop them.
        JwsHeader headers = headersBuilder.build();
        JwtClaimsSet claims = claimBuilder.build();

        return jwtEncoder.encode(JwtEncoderParameters.from(headers, claims));
    }

    private OAuthToken convertToken(Jwt jwt) {
        OAuthToken token = new OAuthToken();
        token.setAccessToken(jwt.getTokenValue());
        token.setTokenType(OAuth2AccessToken.TokenType.BEARER.getValue());

        // An absent exp claim is reported as -1 rather than a real number of seconds.
        if(jwt.getExpiresAt() == null) {
            token.setExpiresIn(-1L);
        } else {
            // Counted from the current time, not from issuedAt, and truncated to whole seconds.
            // With a 30-minute lifetime and a few milliseconds spent encoding, this gives 1799.
            long expiresIn = ChronoUnit.SECONDS.between(Instant.now(), jwt.getExpiresAt());
            token.setExpiresIn(expiresIn);
        }
        // 暂不提供
        token.setScope(null);
        token.setRefreshToken(null);

        return token;
    }

    /**
     * Protected so subclasses can supply another lifetime. Missing properties fail the whole token
     * request with AuthorizationException, while a null TTL is allowed and means no expiry.
     */
    protected Duration cachePrincipalDuration() {
        TokenProperties tokenProperties = tokenPropertiesProvider.get();
        if(tokenProperties == null) {
            throw new AuthorizationException("认证异常");
        }
        Duration ttl = tokenProperties.getTokenTtl();
        log.info("token有效时间：{}", ttl);
        return ttl;
    }

}
