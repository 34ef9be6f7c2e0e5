/*
 * Acts as an OAuth2/OpenID client towards one authorization server. It builds authorize URLs and
 * keeps per-login state in a cache under a request id. It later exchanges the returned code for
 * tokens, and it also reads user info, refreshes, fetches client-credential tokens and revokes
 * tokens. The endpoints and the shared RestTemplate live in fields set by init. init runs in the
 * background from afterPropertiesSet, and getAuthorizeInfo runs it on demand while clientBO is
 * still null. Three calls go through executeWithRetry: the code exchange, the user-info query and
 * the token refresh. A failed first attempt there triggers a client-credentials token fetch and
 * one more attempt.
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
import com.dradanex.boot.auth.util.AuthSdkUtil;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.boot.util.RestTemplateFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 功能描述：OAuth2客户端处理服务类
 */
public class OAuth2ClientProvider implements InitializingBean {
    private static final Logger LOG = LoggerFactory.getLogger(OAuth2ClientProvider.class);

    private final AuthorizationSdkProperties sdkProperties;
    private final AuthorizeCacheable authorizeCacheable;
    private final ObjectMapper objectMapper;

    /**
     * getAuthorizeInfo signs an id onto the response, and analyze reads it back from the callback
     * request. That id is the only link between the callback and the cached AuthorizeDTO. Replace
     * the resolver through the setter before any login starts, or ids already issued can no longer
     * be read back.
     */
    private UniqueRequestResolver uniqueRequestResolver = new DefaultUniquestResolver("X-Auth-Cas-Client");
    /**
     * Both fields are written only by init. The remaining fields stay null until it completes, so
     * calls that reach them earlier fail inside their try blocks and come back as fail results.
     */
    private RestTemplate restTemplate;
    private OAuth2ClientBO clientBO;

    public OAuth2ClientProvider(AuthorizationSdkProperties sdkProperties, AuthorizeCacheable authorizeCacheable) {
        this.sdkProperties = sdkProperties;
        // With no cache supplied, login state is kept only in this process's memory, in the
        // Caffeine-backed class at the bottom.
        this.authorizeCacheable = authorizeCacheable == null ? new AuthorizeCacheDefault() : authorizeCacheable;
        this.objectMapper = ObjectMapperFactory.instance();
    }

    /**
     * 获取OAuth2授权信息
     *
     * @param response    response
     * @param redirectUrl 回调地址
     * @param state       state参数
     * @return 授权URL
     */
    public String getAuthorizeInfo(@NotNull HttpServletResponse response, @NotBlank String redirectUrl, String state) {
        // Covers the case where the background init from afterPropertiesSet has not finished or
        // has failed; the request thread then runs it synchronously.
        if (clientBO == null) {
            init();
        }
        // The id must exist before caching, because it is the cache key that code2AccessToken
        // looks up.
        String reqId = this.uniqueRequestResolver.signRequest(response);

        AuthorizeDTO authorizeDTO = new AuthorizeDTO();
        authorizeDTO.setAuthorizeEndpoint(clientBO.getAuthorizeEndpoint());
        authorizeDTO.setClientId(sdkProperties.getCasClient().getOauth2Client().getClientId());
        authorizeDTO.setResponseType("code");
        authorizeDTO.setScope("openid");
        authorizeDTO.setRedirectUri(redirectUrl);
        // The verifier is stored in the DTO so the later code exchange can send it back. The
        // challenge is derived from it with the S256 method named here.
        if (sdkProperties.getCasClient().getOauth2Client().isPkceEnabled()) {
            authorizeDTO.setCodeVerifier(AuthSdkUtil.generateCodeVerifier());
            authorizeDTO.setCodeChallengeMethod("S256");
            authorizeDTO.setCodeChallenge(AuthSdkUtil.generateCodeChallenge(authorizeDTO.getCodeVerifier()));
        }
        authorizeDTO.setState(state);

        // 存入缓存
        this.authorizeCacheable.setCache(reqId, authorizeDTO);

        return authorizeDTO.getUrl();
    }

    /**
     * Returns null when the request carries no id or the entry has expired or been evicted.
     */
    public AuthorizeDTO getAuthorize(@NotNull HttpServletRequest request) {
        String reqId = this.uniqueRequestResolver.analyze(request);
        return this.authorizeCacheable.get(reqId);
    }

    /**
     * 授权码获取token
     *
     * @param request  request
     * @param response response
     * @param code     授权码
     * @return token
     */
    public Result<OAuthToken> code2AccessToken(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotBlank String code) {
        // A missing id or a lost cache entry ends in an exception rather than a fail Result, so
        // callers must handle both outcomes.
        String reqId = this.uniqueRequestResolver.analyze(request);
        AuthorizeDTO authorizeInfo = null;
        if (StringUtils.hasText(reqId)) {
            authorizeInfo = this.authorizeCacheable.get(reqId);
        }
        if (authorizeInfo == null) {
            LOG.info("获取认证信息失败：{}，或已超时", reqId);
            throw new OAuth2AuthenticationException("认证超时，请重试");
        }

        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", authorizeInfo.getClientId());
        postParam.add("client_secret", sdkProperties.getCasClient().getOauth2Client().getClientSecret());
        postParam.add("grant_type", AuthorizationGrantType.AUTHORIZATION_CODE.getValue());
        postParam.add("code", code);
        // redirect_uri is sent only when one was stored at authorize time, keeping the two
        // requests consistent.
        String redirectUri = authorizeInfo.getRedirectUri();
        if (StringUtils.hasText(redirectUri)) {
            postParam.add("redirect_uri", redirectUri);
        }
        // Whether PKCE applies depends on the cached DTO, not on the current configuration, so a
        // setting change mid-login does not break the exchange.
        if (StringUtils.hasText(authorizeInfo.getCodeVerifier())) {
            postParam.add("code_verifier", authorizeInfo.getCodeVerifier());
        }

        // 日志中不输出客户端密钥
        MultiValueMap<String, Object> logParam = new LinkedMultiValueMap<>(postParam);
        logParam.set("client_secret", "******");

        // Exceptions thrown inside the lambda are caught there and turned into fail Results, which
        // is what makes executeWithRetry try a second time.
        return this.executeWithRetry(() -> {
            try {
                ResponseEntity<OAuthToken> resp = restTemplate.exchange(clientBO.getTokenEndpoint(), HttpMethod.POST,
                        new HttpEntity<>(postParam), new ParameterizedTypeReference<OAuthToken>() {
                        });
                if (resp.getStatusCode().is2xxSuccessful()) {
                    // The id is cleared only after a successful exchange, so a failed attempt
                    // leaves it in place for the retry.
                    this.uniqueRequestResolver.clear(response, reqId);
                    return Result.ok(resp.getBody());
                }
                LOG.error("授权码转token失败，参数：{}, 响应：{}", this.objectMapper.writeValueAsString(logParam), resp);
                return (Result<OAuthToken>) Result.fail("获取认证token失败");
            } catch (Exception e) {
                // Serializing the parameters for the log can itself fail; the fallback logs the
                // original exception without them.
                try {
                    LOG.error("获取认证token异常，参数：" + this.objectMapper.writeValueAsString(logParam) + ", ：", e);
                } catch (JsonProcessingException ex) {
                    LOG.error("获取认证token异常，打印入参异常，", e);
                }
                return (Result<OAuthToken>) Result.fail("获取认证token异常！");
            }
        });
    }

    public Result<HashMap<String, String>> queryUserInfo(@NotBlank String tokenType, @NotBlank String accessToken) {
        Assert.hasText(tokenType, "token类型为空");
        Assert.hasText(accessToken, "token为空");

        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(4);
        // The header value is the token type, a space and the token, for example "Bearer abc".
        headers.add(HttpHeaders.AUTHORIZATION, tokenType + " " + accessToken);

        return this.executeWithRetry(() -> {
            try {
                ResponseEntity<HashMap<String, String>> resp = restTemplate.exchange(clientBO.getUserinfoEndpoint(), HttpMethod.GET,
                        new HttpEntity<>(null, headers), new ParameterizedTypeReference<HashMap<String, String>>() {
                        });
                if (resp.getStatusCode().is2xxSuccessful()) {
                    return Result.ok(resp.getBody());
                }
                // Only the token type is logged, never the access token.
                LOG.error("获取用户信息失败，token：{}，响应：{}", tokenType, resp);
                return (Result<HashMap<String, String>>) Result.fail("获取用户信息失败！");
            } catch (Exception e) {
                LOG.error("获取用户信息异常，token:{}，异常：", tokenType, e);
                return (Result<HashMap<String, String>>) Result.fail("获取用户信息异常！");
            }
        });
    }

    public Result<OAuthToken> refreshToken(@NotBlank String refreshToken) {
        // Only null is rejected here, so an empty string passes, unlike the hasText checks in the
        // other methods.
        Assert.notNull(refreshToken, "刷新token为空");

        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", sdkProperties.getCasClient().getOauth2Client().getClientId());
        postParam.add("client_secret", sdkProperties.getCasClient().getOauth2Client().getClientSecret());
        postParam.add("grant_type", AuthorizationGrantType.REFRESH_TOKEN.getValue());
        postParam.add("refresh_token", refreshToken);

        return this.executeWithRetry(() -> {
            try {
                ResponseEntity<OAuthToken> resp = restTemplate.exchange(clientBO.getTokenEndpoint(), HttpMethod.POST,
                        new HttpEntity<>(postParam), new ParameterizedTypeReference<OAuthToken>() {
                        });
                if (resp.getStatusCode().is2xxSuccessful()) {
                    return Result.ok(resp.getBody());
                }
                LOG.error("刷新token失败：{}", resp);
                return (Result<OAuthToken>) Result.fail("刷新token失败");
            } catch (Exception e) {
                LOG.error("刷新认证token异常：", e);
                return (Result<OAuthToken>) Result.fail("刷新认证token异常！");
            }
        });
    }

    /**
     * This call is not wrapped in executeWithRetry, because executeWithRetry calls clientToken on
     * failure; it always returns a non-null Result.
     */
    public Result<OAuthToken> clientToken() {
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("grant_type", AuthorizationGrantType.CLIENT_CREDENTIALS.getValue());
        postParam.add("client_id", sdkProperties.getCasClient().getOauth2Client().getClientId());
        postParam.add("client_secret", sdkProperties.getCasClient().getOauth2Client().getClientSecret());

        try {
            ResponseEntity<OAuthToken> resp = restTemplate.exchange(clientBO.getTokenEndpoint(), HttpMethod.POST,
                    new HttpEntity<>(postParam), new ParameterizedTypeReference<OAuthToken>() {
                    });
            if (resp.getStatusCode().is2xxSuccessful()) {
                return Result.ok(resp.getBody());
            }
            LOG.error("生成token失败：{}", resp.getStatusCode());
            return (Result<OAuthToken>) Result.fail("获取认证token失败");
        } catch (Exception e) {
            LOG.error("获取认证token失败：", e);
            return (Result<OAuthToken>) Result.fail("获取认证token失败！");
        }
    }

    /**
     * The revocation endpoint comes only from discovery. If the server did not publish it, the
     * exchange throws and a fail Result is returned.
     */
    public Result<Boolean> revokeToken(@NotBlank String token) {
        Assert.hasText(token, "token为空");

        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", sdkProperties.getCasClient().getOauth2Client().getClientId());
        postParam.add("client_secret", sdkProperties.getCasClient().getOauth2Client().getClientSecret());
        postParam.add("token", token);

        try {
            ResponseEntity<String> resp = restTemplate.exchange(this.clientBO.getRevocationEndpoint(), HttpMethod.POST,
                    new HttpEntity<>(postParam), new ParameterizedTypeReference<String>() {
                    });

            if (resp.getStatusCode().is2xxSuccessful()) {
                return Result.ok(true);
            }
            LOG.error("注销token失败：{}", resp.getStatusCode());
            return (Result<Boolean>) Result.fail("注销token失败");
        } catch (Exception e) {
            LOG.error("注销token失败：", e);
            return (Result<Boolean>) Result.fail("注销token失败！");
        }
    }

    /**
     * A client secret is mandatory unless PKCE is enabled. init runs on the common ForkJoin pool
     * so startup does not wait for the discovery request; its failure is only logged, and
     * getAuthorizeInfo tries again later.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (!sdkProperties.getCasClient().getOauth2Client().isPkceEnabled()) {
            Assert.hasText(sdkProperties.getCasClient().getOauth2Client().getClientSecret(), "OAuth2 Client的clientSecret为空");
        }

        CompletableFuture.runAsync(this::init).whenComplete((res, exp) -> {
            if (exp != null) {
                LOG.error("初始化OAuth2客户端异常：", exp);
            }
        });
    }

    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }

    /**
     * The first attempt's exceptions are swallowed, and only success == TRUE returns early.
     * Otherwise a client token is fetched and stored in ClientTokenHolder, and the supplier runs
     * once more. The stored data may be null when that fetch failed. Exceptions from the second
     * attempt are logged and rethrown. Example: a non-2xx user-info reply gives a fail Result,
     * then a client token is requested, then the user-info call is repeated and its outcome is
     * returned either way.
     */
    private <T extends Serializable> Result<T> executeWithRetry(Supplier<Result<T>> supplier) {
        Result<T> result = null;
        try {
            result = supplier.get();
        } catch (Exception e) {
            // ignore
        }

        if (result != null && Boolean.TRUE.equals(result.getSuccess())) {
            return result;
        }

        Result<OAuthToken> tokenResult = this.clientToken();
        if (tokenResult != null) {
            ClientTokenHolder.setToken(tokenResult.getData());
        }

        try {
            return supplier.get();
        } catch (Exception e) {
            LOG.error("请求认证授权服务异常：", e);
            throw e;
        }
    }

    private void init() {
        // An existing RestTemplate is reused when init runs again.
        if (this.restTemplate == null) {
            this.restTemplate = RestTemplateFactory.instance();
        }
        this.initClient();
    }

    private void initClient() {
        String authServer = this.obtainAuthServer();

        this.clientBO = this.initClient(authServer);
    }

    private String obtainAuthServer() {
        return sdkProperties.getAuthServer();
    }

    /**
     * Configured endpoints win, and discovery only fills in the blank ones. If no authorize
     * endpoint results, the Assert throws and clientBO keeps its previous value, null on first
     * use. The token and userinfo endpoints are not checked and may stay null.
     */
    private OAuth2ClientBO initClient(String authServer) {
        OAuth2ClientBO client = new OAuth2ClientBO();
        CloudtOAuth2Client clientProperties = sdkProperties.getCasClient().getOauth2Client();
        // 优先使用配置文件中的配置
        client.setAuthorizeEndpoint(this.normalizeUrl(authServer, clientProperties.getAuthorizeEndpoint()));
        client.setTokenEndpoint(this.normalizeUrl(authServer, clientProperties.getTokenEndpoint()));
        client.setUserinfoEndpoint(this.normalizeUrl(authServer, clientProperties.getUserinfoEndpoint()));

        Assert.hasText(authServer, "未知认证服务器地址");

        // 从认证服务器中查询配置
        Map<String, Object> queryResult = this.queryServerConfig(this.normalizeUrl(authServer, "/.well-known/openid-configuration"));

        client.setAuthorizeEndpoint(blankToDefault(client.getAuthorizeEndpoint(), (String) queryResult.get("authorization_endpoint")));
        Assert.hasText(client.getAuthorizeEndpoint(), "OAuth2客户端初始化失败");
        client.setTokenEndpoint(blankToDefault(client.getTokenEndpoint(), (String) queryResult.get("token_endpoint")));
        client.setUserinfoEndpoint(blankToDefault(client.getUserinfoEndpoint(), (String) queryResult.get("userinfo_endpoint")));
        client.setRevocationEndpoint((String) queryResult.get("revocation_endpoint"));

        return client;
    }

    /**
     * Any non-2xx status or exception gives an empty map, so every lookup in initClient yields
     * null and the configured values stay as they are.
     */
    private Map<String, Object> queryServerConfig(String url) {
        try {
            ResponseEntity<Map<String, Object>> resp = restTemplate.exchange(url, HttpMethod.GET, null,
                    new ParameterizedTypeReference<Map<String, Object>>() {
                    });
            if (resp.getStatusCode().is2xxSuccessful()) {
                LOG.info("查询OAuth2服务端配置成功：{}", resp.getBody());
                return resp.getBody();
            }
            LOG.warn("查询OAuth2服务端配置失败：{}", resp.getStatusCode());
        } catch (Exception e) {
            LOG.error("查询OAuth2服务端配置异常", e);
        }

        return Collections.emptyMap();
    }

    /**
     * Blank input gives null so blankToDefault falls back to discovery. Any value starting with
     * "http" in any case, so https too, is used as an absolute URL. Otherwise it is appended to
     * the server with exactly one slash added when missing: server "A" with "oauth2/token" or
     * "/oauth2/token" both give "A/oauth2/token".
     */
    private String normalizeUrl(String authServer, String uri) {
        if (!StringUtils.hasText(uri)) {
            return null;
        }
        if (uri.toLowerCase().startsWith("http")) {
            return UriComponentsBuilder.fromUriString(uri).toUriString();
        }

        authServer = authServer == null ? "" : authServer;
        return UriComponentsBuilder.fromUriString(authServer + (uri.startsWith("/") ? "" : "/") + uri).toUriString();
    }

    /**
     * Whitespace-only values count as blank, so discovery replaces them too.
     */
    private String blankToDefault(String value, String defaultValue) {
        if (StringUtils.hasText(value)) {
            return value;
        }
        return defaultValue;
    }

    /**
     * 默认的内存缓存策略
     */
    static class AuthorizeCacheDefault implements AuthorizeCacheable {
        /**
         * Holds at most 2000 pending logins. Each entry expires 60 minutes after it is written, so
         * abandoned authorizations do not pile up.
         */
        private final Cache<String, AuthorizeDTO> authorizeCache = Caffeine.newBuilder()
                .maximumSize(2000)
                .expireAfterWrite(Duration.ofMinutes(60))
                .build();

        public AuthorizeCacheDefault() {
            // Do nothing.
        }

        @Override
        public void setCache(String reqId, AuthorizeDTO authorizeDTO) {
            authorizeCache.put(reqId, authorizeDTO);
        }

        @Override
        public AuthorizeDTO get(String reqId) {
            // Returns null for absent, expired or evicted ids; code2AccessToken turns that null
            // into an authentication timeout.
            return authorizeCache.getIfPresent(reqId);
        }
    }
}
