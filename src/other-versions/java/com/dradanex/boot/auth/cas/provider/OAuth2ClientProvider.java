/*
 * Acts as an OAuth2/OpenID Connect client. It builds authorization URLs, exchanges authorization
 * codes and refresh tokens, reads user info, obtains client-credentials tokens and revokes tokens,
 * all over a RestTemplate. Endpoints are resolved by initialize: configured URIs are made absolute
 * against the auth server URL, and any gaps are filled from the server's discovery document.
 * getAuthorizeInfo caches an AuthorizeDTO under a key tied to the response, and code2AccessToken
 * recovers that key from the callback request to rebuild the token request. Code, refresh and
 * user-info calls go through executeWithTokenRetry, which after a failed result stores a fresh
 * client token in ClientTokenHolder and runs the call once more.
 */
package com.dradanex.boot.auth.cas.provider;

import com.dradanex.boot.auth.cas.AuthorizeCacheable;
import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.task.ClientTokenHolder;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.config.CloudtOAuth2Client;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.boot.auth.resolver.impl.DefaultUniquestResolver;
import com.dradanex.boot.auth.util.RestTemplateFactory;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OAuth2 RPC客户端
 * 提供调用OAuth2标准API相关基本功能
 */

public class OAuth2ClientProvider implements InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2ClientProvider.class);
    /**
     * Character pool for PKCE code verifiers: generateCodeVerifier draws each of its 64 characters
     * from these 26 lowercase letters.
     */
    private static final String alphabet = "abcdefghijklmnopqrstuvwxyz";

    private final AuthorizationSdkProperties properties;
    private final AuthorizeCacheable cache;
    /**
     * One SHA-256 instance shared by every caller, created once here; computeCodeChallenge
     * synchronizes on it because digest calls mutate its internal state.
     */
    private final MessageDigest sha256Digest;
    /**
     * 唯一请求解析器
     */
    private UniqueRequestResolver uniqueRequestResolver;

    /**
     * Stays null until initialize runs, then keeps the factory instance. Only getAuthorizeInfo
     * triggers initialize itself; the other calls rely on startup initialization having completed.
     */
    private RestTemplate restTemplate;

    /**
     * oauth2 服务器地址配置
     */
    private OAuth2Endpoints endpoints;

    /**
     * Falls back to the in-memory Caffeine cache when no cache is given. SHA-256 support is
     * required of every Java platform, so the checked exception is only wrapped as unchecked.
     */
    public OAuth2ClientProvider(AuthorizationSdkProperties properties, AuthorizeCacheable cache) {
        this.uniqueRequestResolver = new DefaultUniquestResolver("X-Auth-Cas-Client");
        this.properties = properties;
        this.cache = (cache == null ? new CaffeineAuthorizeCache() : cache);
        try {
            this.sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取认证地址信息
     *
     * @param response    {@link HttpServletResponse}
     * @param redirectUri 重定向地址
     * @param state       state notNull
     * @return 授权地址
     */
    public String getAuthorizeInfo(@NotNull HttpServletResponse response, @NotBlank String redirectUri, String state) {
        // Covers calls that arrive before the asynchronous startup initialization has set the
        // endpoints.
        if (endpoints == null) initialize();

        // The resolver ties a key to this response; code2AccessToken later recovers it from the
        // callback request with analyze, so both calls must use the same resolver.
        String key = uniqueRequestResolver.signRequest(response);
        AuthorizeDTO authorizeDTO = new AuthorizeDTO();
        authorizeDTO.setAuthorizeEndpoint(endpoints.getAuthorizeEndpoint());
        authorizeDTO.setClientId(properties.getCasClient().getOauth2Client().getClientId());
        authorizeDTO.setResponseType("code");
        authorizeDTO.setScope("openid");
        authorizeDTO.setRedirectUri(redirectUri);
        // The verifier is kept in the cached DTO for the later token exchange, and the S256
        // challenge is derived from it. That is why the verifier must be set before
        // computeCodeChallenge is called.
        if (properties.getCasClient().getOauth2Client().isPkceEnabled()) {
            authorizeDTO.setCodeVerifier(generateCodeVerifier());
            authorizeDTO.setCodeChallengeMethod("S256");
            authorizeDTO.setCodeChallenge(computeCodeChallenge(authorizeDTO.getCodeVerifier()));
        }
        authorizeDTO.setState(state);
        // Stored before the URL is returned so the callback can find it. The default cache drops
        // entries 60 minutes after writing and holds at most 2,000.
        cache.setCache(key, authorizeDTO);
        return authorizeDTO.getUrl();
    }

    /**
     * 将授权码转为认证token
     *
     * @param request  {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param code     code notNull
     * @return {@link OAuthToken}
     */
    public Result<OAuthToken> code2AccessToken(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotBlank String code) {
        // A blank key means the callback request carries no marker from getAuthorizeInfo, and the
        // assertion stops the exchange.
        String key = uniqueRequestResolver.analyze(request);
        Assert.hasText(key, "认证请求超时，请重试");
        // The marker is cleared on the response right after it is read and before the cache
        // lookup, so it is dropped even if the lookup or the exchange then fails.
        uniqueRequestResolver.clear(response, key);

        AuthorizeDTO authorizeDTO = cache.get(key);
        // Null here means the entry expired, was evicted or was never stored under this key.
        Assert.notNull(authorizeDTO, "认证超时，请重试");

        // Form body for the authorization_code grant. redirect_uri is sent only when one was used
        // to build the authorization URL, and code_verifier only when PKCE produced one.
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>(8);
        requestBody.add("client_id", authorizeDTO.getClientId());
        requestBody.add("client_secret", properties.getCasClient().getOauth2Client().getClientSecret());
        requestBody.add("grant_type", AuthorizationGrantType.AUTHORIZATION_CODE.getValue());
        requestBody.add("code", code);
        String redirectUri = authorizeDTO.getRedirectUri();
        if (StringUtils.hasText(redirectUri)) {
            requestBody.add("redirect_uri", redirectUri);
        }
        if (StringUtils.hasText(authorizeDTO.getCodeVerifier())) {
            requestBody.add("code_verifier", authorizeDTO.getCodeVerifier());
        }
        // The supplier turns a non-2xx status or an exception into a failed Result, and
        // executeWithTokenRetry responds to that by refreshing the client token and posting once
        // more.
        return executeWithTokenRetry(() -> {
            try {
                ResponseEntity<OAuthToken> responseEntity = restTemplate.exchange(endpoints.getTokenEndpoint(),
                        HttpMethod.POST,
                        new HttpEntity<>(requestBody),
                        new ParameterizedTypeReference<OAuthToken>() {
                        });
                if (responseEntity.getStatusCode().is2xxSuccessful()) {
                    OAuthToken oauthToken = responseEntity.getBody();
                    return Result.ok(oauthToken);
                }
                logger.error("授权码转token失败：{}", responseEntity);
                return Result.fail("获取认证token失败");
            } catch (Exception e) {
            }
            return Result.fail("获取认证token异常！");
        });
    }

    /**
     * 获取用户信息
     *
     * @param tokenType   token类型，如：Bearer Basic
     * @param accessToken token
     * @return 用户信息
     */
    public Result<HashMap<String, String>> queryUserInfo(@NotBlank String tokenType, @NotBlank String accessToken) {
        // The header joins the type and the token with one space, so "Bearer" and "abc" give
        // "Bearer abc".
        Assert.hasText(tokenType, "token类型为空");
        Assert.hasText(accessToken, "token为空");
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(4);
        headers.add("Authorization", tokenType + " " + accessToken);
        return executeWithTokenRetry(() -> {
            try {
                ResponseEntity<HashMap<String, String>> responseEntity = restTemplate.exchange(endpoints.getUserinfoEndpoint(), HttpMethod.GET, new HttpEntity<>(null, headers), new ParameterizedTypeReference<HashMap<String, String>>() {
                });
                if (responseEntity.getStatusCode().is2xxSuccessful()) {
                    HashMap<String, String> body = responseEntity.getBody();
                    return Result.ok(body);
                }
                logger.error("获取用户信息失败：{}", responseEntity);
                return Result.fail("获取用户信息失败！");
            } catch (Exception e) {
            }
            return Result.fail("获取用户信息异常！");
        });
    }

    /**
     * 刷新token
     *
     * @param refreshToken 刷新token
     * @return token
     */
    public Result<OAuthToken> refreshToken(@NotBlank String refreshToken) {
        // Builds the refresh_token grant from the configured client id, because no cached
        // authorization state exists for a refresh.
        Assert.notNull(refreshToken, "刷新token为空");
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>(8);
        requestBody.add("client_id", properties.getCasClient().getOauth2Client().getClientId());
        requestBody.add("client_secret", properties.getCasClient().getOauth2Client().getClientSecret());
        requestBody.add("grant_type", AuthorizationGrantType.REFRESH_TOKEN.getValue());
        requestBody.add("refresh_token", refreshToken);
        return executeWithTokenRetry(() -> {
            try {
                ResponseEntity<OAuthToken> responseEntity = restTemplate.exchange(endpoints.getTokenEndpoint(),
                        HttpMethod.POST,
                        new HttpEntity<>(requestBody),
                        new ParameterizedTypeReference<OAuthToken>() {
                        });
                if (responseEntity.getStatusCode().is2xxSuccessful()) {
                    OAuthToken oauthToken = responseEntity.getBody();
                    return Result.ok(oauthToken);
                }
                logger.error("刷新token失败：{}", responseEntity);
                return Result.fail("刷新token失败");
            } catch (Exception e) {
            }
            return Result.fail("刷新认证token异常！");
        });
    }

    /**
     * 获取客户端token
     *
     * @return token
     */
    public Result<OAuthToken> clientToken() {
        // Calls the token endpoint directly rather than through executeWithTokenRetry, since that
        // helper itself calls clientToken to recover from failures.
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>(8);
        requestBody.add("grant_type", AuthorizationGrantType.CLIENT_CREDENTIALS.getValue());
        requestBody.add("client_id", properties.getCasClient().getOauth2Client().getClientId());
        requestBody.add("client_secret", properties.getCasClient().getOauth2Client().getClientSecret());

        try {
            ResponseEntity<OAuthToken> responseEntity = restTemplate.exchange(endpoints.getTokenEndpoint(),
                    HttpMethod.POST,
                    new HttpEntity<>(requestBody),
                    new ParameterizedTypeReference<OAuthToken>() {
                    });
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                OAuthToken data = responseEntity.getBody();
                return Result.ok(data);
            }
            logger.error("生成token失败：{}", responseEntity.getStatusCode());
            return Result.fail("获取认证token失败");
        } catch (Exception e) {
            logger.error("获取认证token失败：", e);
        }
        return Result.fail("获取认证token失败！");
    }

    /**
     * 删除token
     * @param token token
     * @return true-删除成功
     */
    public Result<Boolean> revokeToken(@NotBlank String token) {
        // Posts the token with the client credentials to the revocation endpoint. That endpoint is
        // taken only from the discovery document and is never configured locally.
        Assert.hasText(token, "token为空");
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>(8);
        requestBody.add("client_id", properties.getCasClient().getOauth2Client().getClientId());
        requestBody.add("client_secret", properties.getCasClient().getOauth2Client().getClientSecret());
        requestBody.add("token", token);

        try {
            ResponseEntity<String> responseEntity = restTemplate.exchange(endpoints.getRevocationEndpoint(),
                    HttpMethod.POST,
                    new HttpEntity<>(requestBody),
                    new ParameterizedTypeReference<String>() {
                    });
            if (responseEntity.getStatusCode().is2xxSuccessful()) {
                return Result.ok(true);
            }
            logger.error("注销token失败：{}", responseEntity.getStatusCode());
            return Result.fail("注销token失败");
        } catch (Exception e) {
            logger.error("注销token失败：", e);
        }
        return Result.fail("注销token失败！");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without PKCE a client secret is mandatory. The check runs synchronously, so a missing
        // secret fails bean creation instead of surfacing at the first token call.
        if (!properties.getCasClient().getOauth2Client().isPkceEnabled()) {
            Assert.hasText(properties.getCasClient().getOauth2Client().getClientSecret(), "OAuth2 Client的clientSecret为空");
        }
        // 异步初始化OAuth2客户端
        CompletableFuture.runAsync(this::initialize)
                .whenComplete((res, ex) -> {
                    // Initialization errors are only logged. Endpoints then stay null, and
                    // getAuthorizeInfo calls initialize again on its next use.
                    if (ex != null) logger.error("初始化OAuth2客户端异常：", ex);
                });
    }

    /**
     * Replaces the resolver used both to create the key in getAuthorizeInfo and to read it in
     * code2AccessToken; swapping it between the two calls would make the cache lookup miss.
     */
    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }

    /**
     * Runs the action once. An exception and a Result without success both lead to a second try,
     * made after clientToken's data is stored in ClientTokenHolder. The second result is returned
     * whether it succeeds or fails, and an exception from the second try is logged and rethrown.
     */
    private <T extends Serializable> Result<T> executeWithTokenRetry(Supplier<Result<T>> action) {
        Result<T> response = null;
        try {
            response = action.get();
        } catch (Exception ignored) {
        }
        // Boolean.TRUE.equals treats a null success flag as failure.
        if (response != null && Boolean.TRUE.equals(response.getSuccess())) {
            return response;
        }

        Result<OAuthToken> token = clientToken();
        if (token != null) {
            // 更新客户端token后重试
            ClientTokenHolder.setToken(token.getData());
        }
        try {
            return action.get();
        } catch (Exception e2) {
            logger.error("请求认证授权服务异常：", e2);
            throw e2;
        }
    }

    /**
     * Reuses an existing RestTemplate but runs discovery on every call, replacing the endpoints
     * object as a whole.
     */
    private void initialize() {
        if (restTemplate == null) {
            // 初始化RestTemplate
            this.restTemplate = RestTemplateFactory.instance();
        }
        this.resolveEndpoints();
    }

    private void resolveEndpoints() {
        this.endpoints = this.discoverEndpoints(getAuthServerUrl());
    }

    private String getAuthServerUrl() {
        return properties.getAuthServer();
    }

    @SuppressWarnings("unchecked")
    private OAuth2Endpoints discoverEndpoints(String authServerUrl) {
        OAuth2Endpoints endpoints = new OAuth2Endpoints();
        CloudtOAuth2Client clientConfig = this.properties.getCasClient().getOauth2Client();
        // 客户端自定义节点解析
        endpoints.setAuthorizeEndpoint(resolveUrl(authServerUrl, clientConfig.getAuthorizeEndpoint()));
        endpoints.setTokenEndpoint(resolveUrl(authServerUrl, clientConfig.getTokenEndpoint()));
        endpoints.setUserinfoEndpoint(resolveUrl(authServerUrl, clientConfig.getUserinfoEndpoint()));
        // 自动发现节点，补全未自定义的节点
        Assert.hasText(authServerUrl, "未知认证服务器地址");
        String discoveryUrl = resolveUrl(authServerUrl, ".well-known/openid-configuration");

        Map<String, Object> document = fetchDiscoveryDocument(discoveryUrl);
        endpoints.setAuthorizeEndpoint(firstNonBlank(endpoints.getAuthorizeEndpoint(), (String) document.get("authorization_endpoint")));
        // Only the authorize endpoint is required. The token and user-info endpoints may remain
        // null if neither configuration nor discovery supplies them.
        Assert.hasText(endpoints.getAuthorizeEndpoint(), "OAuth2客户端初始化失败");
        endpoints.setTokenEndpoint(firstNonBlank(endpoints.getTokenEndpoint(), (String) document.get("token_endpoint")));
        endpoints.setUserinfoEndpoint(firstNonBlank(endpoints.getUserinfoEndpoint(), (String) document.get("userinfo_endpoint")));
        endpoints.setRevocationEndpoint((String) document.get("revocation_endpoint"));
        return endpoints;
    }

    /**
     * Yields an empty map on a non-2xx status or on any exception. Every discovery lookup then
     * returns null, and only the configured endpoints remain.
     */
    private Map<String, Object> fetchDiscoveryDocument(String discoveryUrl) {
        try {
            ResponseEntity<Map<String, Object>> response = restTemplate.exchange(discoveryUrl, HttpMethod.GET, null, new ParameterizedTypeReference<Map<String, Object>>() {
            });
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("查询OAuth2服务端配置成功：{}", response.getBody());
                return response.getBody();
            }
            logger.warn("查询OAuth2服务端配置失败：{}", response.getStatusCode());
        } catch (Exception e) {
            logger.error("查询OAuth2服务端配置异常", e);
        }
        return Collections.emptyMap();
    }

    /**
     * Builds a 64-character verifier from SecureRandom over 26 letters. That length sits inside
     * the 43 to 128 characters that PKCE permits, and letters are valid verifier characters.
     */
    private String generateCodeVerifier() {
        int provincesSize = alphabet.length();
        Random random = new SecureRandom();
        StringBuilder tempRandomChar = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            tempRandomChar.append(alphabet.charAt(random.nextInt(provincesSize)));
        }
        return tempRandomChar.toString();
    }

    /**
     * S256 challenge: SHA-256 over the verifier's ASCII bytes, encoded as URL-safe Base64 without
     * padding. The 32-byte digest therefore always encodes to 43 characters.
     */
    private String computeCodeChallenge(String codeVerifier) {
        byte[] digest;
        // MessageDigest 非线程安全
        synchronized (sha256Digest) {
            digest = sha256Digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /**
     * A blank raw URI yields null so firstNonBlank falls back to discovery. URIs starting with
     * "http" in any case are used as given; otherwise they are joined to the server URL with one
     * slash, so base S with "token" or "/token" both give "S/token". A null base yields a relative
     * path.
     */
    private String resolveUrl(String authServerUrl, String rawUri) {
        if (!StringUtils.hasText(rawUri)) {
            return null;
        }
        if (rawUri.toLowerCase().startsWith("http")) {
            return UriComponentsBuilder.fromUriString(rawUri).toUriString();
        }
        String uri = (authServerUrl == null ? "" : authServerUrl) + (rawUri.startsWith("/") ? "" : "/") + rawUri;
        return UriComponentsBuilder.fromUriString(uri).toUriString();
    }

    private String firstNonBlank(String primary, String fallback) {
        // StringUtils.hasText counts null, empty and whitespace-only strings as blank.
        return StringUtils.hasText(primary) ? primary : fallback;
    }

    /**
     * Default per-instance authorization store, bounded to 2,000 entries that expire 60 minutes
     * after writing. Entries live only in this JVM, so the callback must reach the same instance
     * that built the authorization URL.
     */
    static class CaffeineAuthorizeCache implements AuthorizeCacheable {

        private final Cache<String, AuthorizeDTO> cache = Caffeine.newBuilder()
                .maximumSize(2_000)
                .expireAfterWrite(Duration.ofMinutes(60))
                .build();

        public CaffeineAuthorizeCache() {
        }

        @Override
        public void setCache(String key, AuthorizeDTO value) {
            // Putting an existing key replaces its entry and restarts the 60-minute expiry.
            this.cache.put(key, value);
        }

        @Override
        public AuthorizeDTO get(String key) {
            // getIfPresent returns null for absent or expired keys and never loads a value.
            return this.cache.getIfPresent(key);
        }
    }
}
