/*
 * Runs the authorization-code side of an OAuth2 client. For each request it picks a client
 * configuration, builds the authorize URL (with PKCE when enabled) and caches those details under
 * a request id that is attached to the response. It then exchanges the returned code for a token,
 * reads user info, obtains client-credentials tokens and revokes tokens. A configuration is
 * resolved from request attributes, from a source parameter or the Referer query, or else from the
 * SDK default client; endpoints come from configured paths or from server metadata.
 * generateAuthorizeInfo must run before code2Token for the same caller so the cached redirect URI,
 * PKCE verifier and client id can be found again; most remote failures are logged and returned as
 * null or false.
 */
package com.dradanex.boot.auth.cas.provider.impl;

import com.dradanex.boot.auth.cas.AuthorizeCacheable;
import com.dradanex.boot.auth.cas.common.ClientTypeEnum;
import com.dradanex.boot.auth.cas.model.AuthorizeDTO;
import com.dradanex.boot.auth.cas.model.OAuth2UserInfoDTO;
import com.dradanex.boot.auth.cas.provider.OAuth2ClientTemplate;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.config.CloudtOAuth2ClientProperties;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.boot.auth.resolver.impl.DefaultUniquestResolver;
import com.dradanex.boot.auth.util.AuthSdkUtil;
import com.dradanex.boot.util.ObjectMapperFactory;
import com.dradanex.boot.util.RestTemplateFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 授权码模式客户端实现
 *
 */
public class DefaultOAuth2ClientTemplate implements OAuth2ClientTemplate {
    private final static Logger LOG = LoggerFactory.getLogger(DefaultOAuth2ClientTemplate.class);

    /**
     * 重定向url参数名称
     */
    protected final static String PARAM_REDIRECT_URL = "redirectUrl";
    /**
     * Request parameter whose value is copied unchanged into the state query parameter of the
     * authorize URL.
     */
    protected final static String PARAM_STATE = "state";
    /**
     * Request parameter that overrides the auth server address in detectServerAddr; it takes
     * priority over the configured header.
     */
    protected final static String PARAM_AUTH_SERVER = "authServer";
    /**
     * Request parameter, or the same-named query parameter of the Referer, whose value is looked
     * up as a key of the external client map.
     */
    protected final static String PARAM_SOURCE = "source";

    /**
     * 认证请求缓存器
     */
    private final AuthorizeCacheable authorizeCacheable;
    /**
     * SDK配置属性
     */
    private final AuthorizationSdkProperties sdkProperties;

    /**
     * jackson解析转换
     */
    protected ObjectMapper objectMapper = ObjectMapperFactory.instance();
    /**
     * 请求唯一标识解析器
     */
    protected UniqueRequestResolver uniqueRequestResolver = new DefaultUniquestResolver("X-Auth-Cas-Client");
    /**
     * Shared HTTP client used for every call to the auth server: metadata discovery, token,
     * userinfo and revocation.
     */
    protected RestTemplate restTemplate = RestTemplateFactory.dynamicInstance(null, new String[]{"cloudt-authorization"});

    /**
     * Resolved endpoint sets keyed by client id. Only generateAuthorizeInfo stores entries here;
     * the other methods build a fresh set when none is present and do not keep it.
     */
    private final Map<String, EndpointInfo> endpointInfoMap = new HashMap<>(4);
    /**
     * Client configurations keyed by client id. generateAuthorizeInfo fills it so that a later
     * request carrying only a cached request id can find its configuration again; clients never
     * seen by generateAuthorizeInfo in this instance are absent.
     */
    private final Map<String, CloudtOAuth2ClientProperties> clientPropertiesMap = new HashMap<>(4);

    /**
     * A null cache falls back to AuthorizeCacheDefault below, which holds up to 2000 entries for
     * one hour after each write.
     */
    public DefaultOAuth2ClientTemplate(AuthorizationSdkProperties sdkProperties, AuthorizeCacheable authorizeCacheable) {
        this.sdkProperties = sdkProperties;
        this.authorizeCacheable = authorizeCacheable == null ? new AuthorizeCacheDefault() : authorizeCacheable;
    }

    /**
     * The cache lookup below is reached only when detectOAuth2ClientProperties returns null. With
     * no source, that happens only when no default client is configured; an unknown source throws
     * instead of reaching it.
     */
    @Override
    public CloudtOAuth2ClientProperties detectOAuth2Client(HttpServletRequest request) {
        CloudtOAuth2ClientProperties clientProperties = detectOAuth2ClientProperties(request);
        if (clientProperties != null) {
            return clientProperties;
        }

        AuthorizeDTO authorizedInfo = null;
        String reqId = uniqueRequestResolver.analyze(request);
        // An empty request id skips the cache, so the method returns null.
        if (StringUtils.hasText(reqId)) {
            authorizedInfo = authorizeCacheable.get(reqId);
        }
        if (authorizedInfo != null) {
            // A cache hit can still yield null when the cached client id was registered by another
            // instance, or not at all.
            clientProperties = clientPropertiesMap.get(authorizedInfo.getClientId());
        }
        return clientProperties;
    }

    @Override
    public AuthorizeDTO generateAuthorizeInfo(HttpServletRequest request, @NotNull HttpServletResponse response) {
        CloudtOAuth2ClientProperties clientProperties = detectOAuth2ClientProperties(request);
        // A null result from detection can only come from a missing default client, so this
        // assertion makes an unconfigured SDK fail here with IllegalArgumentException.
        Assert.notNull(clientProperties, "OAuth2客户端未配置");
        // Registers the configuration so that code2Token and detectOAuth2Client can recover it
        // from the cached AuthorizeDTO's client id.
        clientPropertiesMap.put(clientProperties.getClientId(), clientProperties);

        EndpointInfo endpointInfo = endpointInfoMap.get(clientProperties.getClientId());
        // Endpoints are built once per client id and stored. A null build means metadata discovery
        // returned nothing; nothing is stored, so the next call tries discovery again.
        if (endpointInfo == null) {
            endpointInfo = buildEndpointInfo(clientProperties);
            if (endpointInfo == null) {
                throw new OAuth2AuthenticationException("OAuth2客户端初始化失败，请联系管理员检查配置");
            }
            endpointInfoMap.put(clientProperties.getClientId(), endpointInfo);
        }

        AuthorizeDTO authorizeDTO = new AuthorizeDTO();
        authorizeDTO.setAuthorizeEndpoint(endpointInfo.getAuthorizeEndpoint());
        authorizeDTO.setClientId(clientProperties.getClientId());
        authorizeDTO.setResponseType("code");
        // Scopes are joined with spaces, so [openid, profile] becomes "openid profile". An empty
        // list leaves the scope null, and buildAuthorizeUrl then omits the parameter.
        authorizeDTO.setScope(CollectionUtils.isEmpty(clientProperties.getAuthorizeScopes()) ? null : String.join(" ", clientProperties.getAuthorizeScopes()));

        // A redirectUrl request parameter wins over the configured redirect URL, and this value is
        // cached for the token exchange.
        authorizeDTO.setRedirectUri(obtainRedirectUrl(request, clientProperties));
        //PKCE模式
        if (clientProperties.isPkceEnabled()) {
            // The verifier stays only in the cached DTO and is sent later by code2Token. Only the
            // challenge derived from it, declared as S256, goes into the authorize URL.
            authorizeDTO.setCodeVerifier(AuthSdkUtil.generateCodeVerifier());
            authorizeDTO.setCodeChallengeMethod("S256");
            authorizeDTO.setCodeChallenge(AuthSdkUtil.generateCodeChallenge(authorizeDTO.getCodeVerifier()));
        }
        // The challenge is null here when PKCE is off.
        LOG.info("PKCE：{}, {}", clientProperties.isPkceEnabled(), authorizeDTO.getCodeChallenge());

        // The authServer parameter or the configured header can override the server address;
        // otherwise the endpoint set's address is used, which is the metadata issuer or the
        // configured address.
        authorizeDTO.setAuthServer(detectServerAddr(request, clientProperties, endpointInfo.getServerAddr()));
        authorizeDTO.setServerRouter(clientProperties.getDetectServerAddrRouter());
        authorizeDTO.setState(request.getParameter(PARAM_STATE));
        // The URL is built before the outer-client branch, so it uses the server detected for this
        // client even when the stored authServer is replaced just below.
        authorizeDTO.setAuthorizeUrl(buildAuthorizeUrl(clientProperties, authorizeDTO));
        // For an outer client, the stored authServer and logout URL switch to the SDK's own
        // default client and auth server, and that client's configured redirect URL becomes the
        // logout return target.
        if (clientProperties.isOuterClient()) {
            authorizeDTO.setAuthServer(detectServerAddr(request, sdkProperties.getCasClient().getOauth2Client(), sdkProperties.getAuthServer()));
            authorizeDTO.setLogoutUrl(normalizeEndpoint(authorizeDTO.getAuthServer(), buildLogoutUri(sdkProperties.getCasClient().getOauth2Client(), sdkProperties.getCasClient().getOauth2Client().getRedirectUrl())));
        } else {
            // When no logout URI is configured, buildLogoutUri returns null and normalizeEndpoint
            // falls back to the server address itself.
            authorizeDTO.setLogoutUrl(normalizeEndpoint(authorizeDTO.getAuthServer(), buildLogoutUri(clientProperties, authorizeDTO.getRedirectUri())));
        }

        // 设置缓存
        String reqId = uniqueRequestResolver.signRequest(response);
        authorizeCacheable.setCache(reqId, authorizeDTO);
        LOG.info("设置请求缓存：{}", reqId);

        return authorizeDTO;
    }

    @Override
    public OAuthToken code2Token(HttpServletRequest request, HttpServletResponse response, String code) {
        // Recovers what generateAuthorizeInfo cached for this caller: client id, redirect URI and
        // PKCE verifier.
        AuthorizeDTO authorizedInfo = null;
        String reqId = uniqueRequestResolver.analyze(request);
        if (StringUtils.hasText(reqId)) {
            authorizedInfo = authorizeCacheable.get(reqId);
        }
        CloudtOAuth2ClientProperties clientProperties = null;
        if (authorizedInfo != null) {
            clientProperties = clientPropertiesMap.get(authorizedInfo.getClientId());
        }
        // Without a cached DTO, or with a client id this instance never registered, normal
        // request-based detection picks the configuration instead.
        if (clientProperties == null) {
            LOG.info("未获取到已认证信息，尝试获取默认配置信息...");
            clientProperties = detectOAuth2ClientProperties(request);
        }

        if (clientProperties == null) {
            LOG.info("获取认证信息失败：{}，或已超时", reqId);
            throw new OAuth2AuthenticationException("系统繁忙，请稍后再试");
        }
        // Stores the chosen client in request attributes. Later detection on the same request,
        // such as in getUserInfo, then reuses it before looking at source.
        request.setAttribute("cloudtClientId", clientProperties.getClientId());
        request.setAttribute("cloudtClientProp", clientProperties);

        EndpointInfo endpointInfo = endpointInfoMap.get(clientProperties.getClientId());
        // The set built here is not stored. If discovery fails it is null, the exchange below
        // throws, and the catch turns that into a logged null result.
        if (endpointInfo == null) {
            endpointInfo = buildEndpointInfo(clientProperties);
        }

        // 请求认证服务器获取
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        // The grant is sent as a form body with the client id and secret in the body rather than
        // in an Authorization header.
        postParam.add("grant_type", AuthorizationGrantType.AUTHORIZATION_CODE.getValue());
        postParam.add("client_id", clientProperties.getClientId());
        postParam.add("client_secret", clientProperties.getClientSecret());
        postParam.add("code", code);
        // The token request's redirect_uri has to match the authorize request's, so the cached
        // value is preferred. The configured URL is used only when nothing was cached, and an
        // empty value omits the parameter.
        String redirectUri = authorizedInfo == null ? clientProperties.getRedirectUrl() : authorizedInfo.getRedirectUri();
        if (StringUtils.hasText(redirectUri)) {
            LOG.info("redirectUri：{}", redirectUri);
            postParam.add("redirect_uri", redirectUri);
        }
        // code_verifier is sent only when generateAuthorizeInfo created one for this caller,
        // meaning PKCE was enabled then.
        if (authorizedInfo != null && StringUtils.hasText(authorizedInfo.getCodeVerifier())) {
            LOG.info("codeVerifier已设置");
            postParam.add("code_verifier", authorizedInfo.getCodeVerifier());
        }
        // 日志用参数，不含客户端密钥
        MultiValueMap<String, Object> logParam = new LinkedMultiValueMap<>(postParam);
        logParam.remove("client_secret");

        try {
            // RestTemplate writes a MultiValueMap body as an HTML form.
            ResponseEntity<HashMap<String, Object>> resp = restTemplate.exchange(
                    endpointInfo.getTokenEndpoint(),
                    HttpMethod.POST,
                    new HttpEntity<>(postParam),
                    new ParameterizedTypeReference<HashMap<String, Object>>() {
                    }
            );
            if (resp.getStatusCode().is2xxSuccessful()) {
                // After a successful exchange, resolver.clear receives the response and the id.
                // The cache entry itself is not removed here and only leaves by expiry or
                // eviction.
                uniqueRequestResolver.clear(response, reqId);
                return convertAuthToken(resp.getBody());
            } else {
                LOG.error("授权码转token失败，参数：{}, 响应：{}", objectMapper.writeValueAsString(logParam), resp);
                // A 401 is raised as an authentication failure; any other non-2xx status is logged
                // and yields null.
                if (resp.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    throw new OAuth2AuthenticationException("认证失败，请稍后重试！");
                }
                return null;
            }
        } catch (Exception e) {
            // An OAuth2AuthenticationException from the try block passes through unchanged. Any
            // other exception, including a failed endpoint build, is logged with the parameters
            // that omit the secret, and the method returns null.
            if (e instanceof OAuth2AuthenticationException) {
                throw (OAuth2AuthenticationException) e;
            }
            try {
                LOG.error("获取认证token异常，参数：" + objectMapper.writeValueAsString(logParam) + ", ：", e);
            } catch (JsonProcessingException ex) {
                LOG.error("获取认证token异常，打印入参异常，", e);
            }
        }
        return null;
    }

    @Override
    public OAuth2UserInfoDTO getUserInfo(HttpServletRequest request, String tokenType, String token) {
        // Both parts form the Authorization header, so "Bearer" and "abc" give "Bearer abc".
        Assert.hasText(tokenType, "token类型为空");
        Assert.hasText(token, "token为空");

        CloudtOAuth2ClientProperties clientProperties = detectOAuth2ClientProperties(request);
        Assert.notNull(clientProperties, "未获取到有效的客户端配置");

        // Reuses a stored endpoint set or builds a throwaway one; nothing is cached here.
        EndpointInfo endpointInfo = getEndpointInfo(clientProperties);

        // 请求认证服务器获取
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>(4);
        headers.add(HttpHeaders.AUTHORIZATION, tokenType + " " + token);
        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    endpointInfo.getUserinfoEndpoint(),
                    HttpMethod.GET,
                    new HttpEntity<>(null, headers),
                    String.class
            );
            if (resp.getStatusCode().is2xxSuccessful()) {
                // Parsing errors from convertOAuth2UserInfo are thrown inside the try, so they are
                // caught below, logged and turned into null.
                return convertOAuth2UserInfo(resp.getBody(), clientProperties);
            } else {
                // Only the token type is logged, not the token value.
                LOG.error("获取用户信息失败，token：{}，响应：{}", tokenType, resp);
            }
        } catch (Exception e) {
            LOG.error("获取用户信息异常，token:{}，异常：", tokenType, e);
        }
        return null;
    }

    @Override
    public OAuthToken clientToken() {
        // With a null request, detection skips attributes and source and always returns the SDK
        // default client; the assertion fails when none is configured.
        CloudtOAuth2ClientProperties clientProperties = detectOAuth2ClientProperties(null);
        Assert.notNull(clientProperties, "未获取到有效的客户端配置");

        EndpointInfo endpointInfo = endpointInfoMap.get(clientProperties.getClientId());
        if (endpointInfo == null) {
            endpointInfo = buildEndpointInfo(clientProperties);
        }

        // 请求认证服务器获取
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("grant_type", AuthorizationGrantType.CLIENT_CREDENTIALS.getValue());
        postParam.add("client_id", clientProperties.getClientId());
        postParam.add("client_secret", clientProperties.getClientSecret());

        try {
            // The body is bound straight to OAuthToken, unlike code2Token, which goes through a
            // map and convertAuthToken.
            ResponseEntity<OAuthToken> resp = restTemplate.exchange(
                    endpointInfo.getTokenEndpoint(),
                    HttpMethod.POST,
                    new HttpEntity<>(postParam),
                    new ParameterizedTypeReference<OAuthToken>() {
                    }
            );
            if (resp.getStatusCode().is2xxSuccessful()) {
                return resp.getBody();
            }
            LOG.error("生成token失败：{}", resp.getStatusCode());
        } catch (Exception e) {
            LOG.error("获取认证token失败：", e);
        }
        return null;
    }

    @Override
    public Boolean revokeToken(String token) {
        Assert.hasText(token, "token为空");

        // A null request again selects the default client, whose own id and secret are read from
        // the SDK properties below.
        CloudtOAuth2ClientProperties clientProperties = detectOAuth2ClientProperties(null);
        Assert.notNull(clientProperties, "未获取到有效的客户端配置");

        EndpointInfo endpointInfo = endpointInfoMap.get(clientProperties.getClientId());
        if (endpointInfo == null) {
            endpointInfo = buildEndpointInfo(clientProperties);
        }

        // 请求认证服务器获取
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        postParam.add("client_id", sdkProperties.getCasClient().getOauth2Client().getClientId());
        postParam.add("client_secret", sdkProperties.getCasClient().getOauth2Client().getClientSecret());
        postParam.add("token", token);

        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    endpointInfo.getRevocationEndpoint(),
                    HttpMethod.POST,
                    new HttpEntity<>(postParam),
                    new ParameterizedTypeReference<String>() {
                    }
            );
            // Any 2xx status counts as revoked, whatever the body says.
            if (resp.getStatusCode().is2xxSuccessful()) {
                return true;
            }
            LOG.error("注销token失败：{}", resp.getStatusCode());
        } catch (Exception e) {
            LOG.error("注销token失败：", e);
        }
        return false;
    }

    /**
     * Replacing the resolver changes how request ids are written and read, so ids signed by the
     * previous resolver may no longer be found.
     */
    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }

    /**
     * This mapper is used for all JSON parsing here and for serializing parameters into logs.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Resolution order: the cloudtClientProp attribute; then the cloudtClientId attribute matched
     * against the default client's id and then each external client's id; then the source value
     * matched as a key of the external map; finally, when there is no source, the default client,
     * which may be null.
     */
    protected CloudtOAuth2ClientProperties detectOAuth2ClientProperties(HttpServletRequest request) {
        if (request != null) {
            CloudtOAuth2ClientProperties clientProp = (CloudtOAuth2ClientProperties) request.getAttribute("cloudtClientProp");
            if (clientProp != null) {
                return clientProp;
            }
            // A client id attribute that matches no configured client falls through to
            // source-based resolution.
            String clientId = (String) request.getAttribute("cloudtClientId");
            if (StringUtils.hasText(clientId)) {
                if (sdkProperties.getCasClient().getOauth2Client() != null && clientId.equals(sdkProperties.getCasClient().getOauth2Client().getClientId())) {
                    return sdkProperties.getCasClient().getOauth2Client();
                }
                Map<String, CloudtOAuth2ClientProperties> oauth2Clients = sdkProperties.getCasClient().getExternalOauth2Client();
                if (oauth2Clients != null && !oauth2Clients.isEmpty()) {
                    for (Map.Entry<String, CloudtOAuth2ClientProperties> entry : oauth2Clients.entrySet()) {
                        if (clientId.equals(entry.getValue().getClientId())) {
                            return entry.getValue();
                        }
                    }
                }
            }
        }

        String source = obtainSource(request);
        if (!StringUtils.hasText(source)) {
            // With no source this returns the default client, or null if none is configured;
            // callers assert on that.
            return sdkProperties.getCasClient().getOauth2Client();
        }

        LOG.info("认证来源：{}", source);
        Map<String, CloudtOAuth2ClientProperties> oauth2Clients = sdkProperties.getCasClient().getExternalOauth2Client();
        // The source is matched against map keys, not client ids: source=abc selects the entry
        // stored under key abc.
        if (oauth2Clients != null && !oauth2Clients.isEmpty() && oauth2Clients.containsKey(source)) {
            CloudtOAuth2ClientProperties clientProp = oauth2Clients.get(source);
            // Caches the choice on the request so repeated detection for the same request stops at
            // the first attribute check.
            if (request != null) {
                request.setAttribute("cloudtClientProp", clientProp);
                request.setAttribute("cloudtClientId", clientProp.getClientId());
            }
            return clientProp;
        }

        // An unknown source throws IllegalArgumentException, which reaches the caller of
        // generateAuthorizeInfo or detectOAuth2Client unhandled.
        throw new IllegalArgumentException("请联系管理员配置认证客户端：" + source);
    }

    /**
     * The FEISHU client type expects a JSON object whose data field holds name, mobile, email and
     * user_id, and these are copied into the DTO. Every other type is bound directly to
     * OAuth2UserInfoDTO. Malformed JSON, a missing data object or a non-string field all end in an
     * exception.
     */
    protected OAuth2UserInfoDTO convertOAuth2UserInfo(String userInfoStr, CloudtOAuth2ClientProperties clientProperties) {
        LOG.info("转换用户信息：{}", userInfoStr);
        if (clientProperties.getClientType() == ClientTypeEnum.FEISHU) {
            LOG.info("飞书客户端信息转换");
            // ===== 飞书获取用户信息
            Map<String, Object> feiShuResult;
            try {
                feiShuResult = objectMapper.readValue(userInfoStr, new TypeReference<HashMap<String, Object>>() {
                });
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("解析飞书授权信息异常", e);
            }
            Object feiShuData = feiShuResult.get("data");
            Assert.isTrue(feiShuData instanceof Map, "解析飞书授权响应信息失败");

            Map<String, Object> userInfo = (Map<String, Object>) feiShuData;
            OAuth2UserInfoDTO dto = new OAuth2UserInfoDTO();
            dto.setFullName((String) userInfo.get("name"));
            String mobile = (String) userInfo.get("mobile");
            // A mobile longer than 11 characters keeps only its last 11, which strips a leading
            // area code.
            dto.setMobile(trimAreaCodeForMobile(mobile));
            dto.setEmail((String) userInfo.get("email"));
            dto.setUsername((String) userInfo.get("user_id"));
            return dto;
        } else {
            try {
                return objectMapper.readValue(userInfoStr, new TypeReference<OAuth2UserInfoDTO>() {
                });
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("解析用户授权异常", e);
            }
        }
    }

    /**
     * Binding failures are logged along with the original map serialized as JSON and return null
     * instead of throwing, so code2Token returns null as well.
     */
    protected OAuthToken convertAuthToken(Map<String, Object> map) {
        try {
            return objectMapper.convertValue(map, OAuthToken.class);
        } catch (Exception e) {
            String originalValue = null;
            try {
                originalValue = objectMapper.writeValueAsString(map);
            } catch (JsonProcessingException ex) {
                LOG.info("json转字符串异常：", ex);
            }
            LOG.error("转换token失败：{}", originalValue, e);
            return null;
        }
    }


    /**
     * Overridable hook for the return parameter name. Returning an empty string makes
     * buildLogoutUri leave the configured logout URI unchanged.
     */
    protected String redirectUrlNameOfLogout() {
        return PARAM_REDIRECT_URL;
    }

    /**
     * Order of sources: the authServer parameter, then the configured header, then the default. A
     * null request returns the default immediately.
     */
    protected String detectServerAddr(HttpServletRequest request, CloudtOAuth2ClientProperties clientProperties, String defaultServerAddr) {
        if (request == null) {
            return defaultServerAddr;
        }

        // 从参数获取
        String serverAddr = request.getParameter(PARAM_AUTH_SERVER);
        if (StringUtils.hasText(serverAddr)) {
            LOG.info("detect serverAddr from param：{}，{}", PARAM_AUTH_SERVER, serverAddr);
            return serverAddr;
        }

        // 从请求头获取
        String serverAddrHeaderName = clientProperties.getDetectServerAddrHeader();
        if (!StringUtils.hasText(serverAddrHeaderName)) {
            return defaultServerAddr;
        }
        String serverAddrHeader = request.getHeader(serverAddrHeaderName);
        // A header that already starts with the default address is ignored and the default is
        // returned.
        if (StringUtils.hasText(serverAddrHeader) && !serverAddrHeader.startsWith(defaultServerAddr)) {
            LOG.info("detect serverAddr from header：{}，{}", serverAddrHeaderName, serverAddrHeader);
            try {
                URI serverUri = URI.create(serverAddrHeader);
                String router = clientProperties.getDetectServerAddrRouter() == null ? "" : clientProperties.getDetectServerAddrRouter();
                return serverUri.getScheme() + "://" + serverUri.getRawAuthority() + router;
            } catch (Exception e) {
                // An unparsable header fails the request with IllegalArgumentException.
                throw new IllegalArgumentException("获取认证服务地址异常，解析请求头失败：" + serverAddrHeader);
            }
        }
        return defaultServerAddr;
    }

    /**
     * Returns the stored set or builds a new one without storing it; the result can be null when
     * discovery fails.
     */
    protected EndpointInfo getEndpointInfo(CloudtOAuth2ClientProperties clientProperties) {
        EndpointInfo endpointInfo = endpointInfoMap.get(clientProperties.getClientId());
        if (endpointInfo == null) {
            endpointInfo = buildEndpointInfo(clientProperties);
        }
        return endpointInfo;
    }

    protected String obtainSource(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        // The source parameter wins. Otherwise the first source query value of the Referer is
        // used, and a missing Referer yields null.
        String source = request.getParameter(PARAM_SOURCE);
        if (StringUtils.hasText(source)) {
            return source;
        }
        String referer = request.getHeader(HttpHeaders.REFERER);
        if (!StringUtils.hasText(referer)) {
            return null;
        }

        return UriComponentsBuilder.fromUriString(referer).build().getQueryParams().getFirst(PARAM_SOURCE);
    }

    private String buildAuthorizeUrl(CloudtOAuth2ClientProperties props, AuthorizeDTO authorizeDTO) {
        String url = null;
        // An authorize endpoint already under the detected auth server is used as it is.
        if (StringUtils.hasText(authorizeDTO.getAuthServer()) && authorizeDTO.getAuthorizeEndpoint().startsWith(authorizeDTO.getAuthServer())) {
            url = authorizeDTO.getAuthorizeEndpoint();
        } else {
            // Otherwise only the endpoint's path is kept, without its own host or query. That
            // path, minus a leading router prefix, is appended to the auth server: path
            // /auth/oauth2/authorize with router /auth gives the server plus /oauth2/authorize.
            String path = URI.create(authorizeDTO.getAuthorizeEndpoint()).getPath();
            if (StringUtils.hasText(authorizeDTO.getServerRouter()) && path.startsWith(authorizeDTO.getServerRouter())) {
                path = path.substring(authorizeDTO.getServerRouter().length());
            }
            url = authorizeDTO.getAuthServer() + path;
        }
        // queryParamIfPresent skips null values, so parameters such as scope, PKCE fields or state
        // appear only when set. authSvr is added only for clients that are not outer clients.
        return UriComponentsBuilder.fromUriString(url)
                .queryParamIfPresent("client_id", Optional.ofNullable(authorizeDTO.getClientId()))
                .queryParamIfPresent("response_type", Optional.ofNullable(authorizeDTO.getResponseType()))
                .queryParamIfPresent("scope", Optional.ofNullable(authorizeDTO.getScope()))
                .queryParamIfPresent("redirect_uri", Optional.ofNullable(authorizeDTO.getRedirectUri()))
                .queryParamIfPresent("code_challenge_method", Optional.ofNullable(authorizeDTO.getCodeChallengeMethod()))
                .queryParamIfPresent("code_challenge", Optional.ofNullable(authorizeDTO.getCodeChallenge()))
                .queryParamIfPresent("state", Optional.ofNullable(authorizeDTO.getState()))
                .queryParamIfPresent("authSvr", Optional.ofNullable(props.isOuterClient() ? null : authorizeDTO.getAuthServer()))
                .toUriString();
    }

    private String trimAreaCodeForMobile(String mobile) {
        if (!StringUtils.hasText(mobile)) {
            return mobile;
        }
        int len = mobile.length();
        // A 14-character value loses its first 3 characters; values of 11 characters or fewer are
        // returned as they are.
        if (len > 11) {
            return mobile.substring(len - 11);
        }
        return mobile;
    }


    /**
     * 构建认证点信息
     *
     * @param props 配置属性
     * @return EndpointInfo
     */
    private EndpointInfo buildEndpointInfo(CloudtOAuth2ClientProperties props) {
        // The client's own server address wins over the SDK-wide auth server.
        String serverAddr = StringUtils.hasText(props.getServerAddr()) ? props.getServerAddr() : sdkProperties.getAuthServer();
        EndpointInfo endpointInfo = new EndpointInfo();
        endpointInfo.setServerAddr(serverAddr);
        if (props.isDetectEndpoint()) {
            // Discovery mode: the metadata document is fetched from the server address plus the
            // configured metadata path. An empty or failed response makes the whole build return
            // null.
            String metadataUrl = normalizeEndpoint(serverAddr, props.getMetadataEndpoint());
            Map<String, Object> metadataInfo = restExchangeByGet(metadataUrl);
            if (CollectionUtils.isEmpty(metadataInfo)) {
                return null;
            }
            // The issuer replaces the server address and becomes the default auth server for
            // generateAuthorizeInfo.
            serverAddr = (String) metadataInfo.get("issuer");
            endpointInfo.setServerAddr(serverAddr);
            // In discovery mode a configured endpoint is used only if it is absolute; relative
            // configured paths are ignored in favour of the metadata values.
            endpointInfo.setAuthorizeEndpoint(detectEndpoint(props.getAuthorizeEndpoint(), (String) metadataInfo.get("authorization_endpoint")));
            endpointInfo.setTokenEndpoint(detectEndpoint(props.getTokenEndpoint(), (String) metadataInfo.get("token_endpoint")));
            endpointInfo.setUserinfoEndpoint(detectEndpoint(props.getUserinfoEndpoint(), (String) metadataInfo.get("userinfo_endpoint")));
            endpointInfo.setRevocationEndpoint(detectEndpoint(props.getRevocationEndpoint(), (String) metadataInfo.get("revocation_endpoint")));
            endpointInfo.setJwksUri(detectEndpoint(props.getJwksUri(), (String) metadataInfo.get("jwks_uri")));
        } else {
            // Without discovery every endpoint is resolved against the server address, and an
            // unset endpoint becomes the server address itself.
            endpointInfo.setAuthorizeEndpoint(normalizeEndpoint(serverAddr, props.getAuthorizeEndpoint()));
            endpointInfo.setTokenEndpoint(normalizeEndpoint(serverAddr, props.getTokenEndpoint()));
            endpointInfo.setUserinfoEndpoint(normalizeEndpoint(serverAddr, props.getUserinfoEndpoint()));
            endpointInfo.setRevocationEndpoint(normalizeEndpoint(serverAddr, props.getRevocationEndpoint()));
            endpointInfo.setJwksUri(normalizeEndpoint(serverAddr, props.getJwksUri()));
        }
        return endpointInfo;
    }

    /**
     * Returns the request bound to the current thread by Spring, or null outside a request.
     */
    protected static HttpServletRequest currentRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        return requestAttributes == null ? null : ((ServletRequestAttributes) requestAttributes).getRequest();
    }

    private String buildLogoutUri(CloudtOAuth2ClientProperties props, String redirectUrl) {
        // An unset logout URI yields null, and callers then fall back to the server address.
        String logoutUri = props.getLogoutUri();
        if (!StringUtils.hasText(logoutUri)) {
            return null;
        }
        String redirectUrlName = redirectUrlNameOfLogout();
        if (StringUtils.hasText(redirectUrlName)) {
            // /logout becomes /logout?redirectUrl=R, and /logout?a=1 becomes
            // /logout?a=1&redirectUrl=R. If the query part already contains the parameter name,
            // the URI is left as it is. The redirect value is appended without encoding.
            int index = logoutUri.indexOf("?");
            if (index < 1) {
                return logoutUri + "?" + redirectUrlName + "=" + redirectUrl;
            } else {
                String paramsTemp = logoutUri.substring(index);
                return paramsTemp.contains(redirectUrlName) ? logoutUri : logoutUri + "&" + redirectUrlName + "=" + redirectUrl;
            }
        }

        return logoutUri;
    }

    /**
     * A redirectUrl request parameter takes priority over the client's configured redirect URL.
     */
    private String obtainRedirectUrl(HttpServletRequest request, CloudtOAuth2ClientProperties props) {
        String redirectUrl = request.getParameter(PARAM_REDIRECT_URL);
        if (StringUtils.hasText(redirectUrl)) {
            return redirectUrl;
        }
        return props.getRedirectUrl();
    }


    /**
     * 检测实际都使用的端点
     *
     * @param customEndpoint   自定义端点
     * @param metadataEndpoint 元数据中的端点
     * @return 最终使用的端点
     */
    private String detectEndpoint(String customEndpoint, String metadataEndpoint) {
        // The scheme check here is case-sensitive, unlike in normalizeEndpoint; when the
        // configured value is not absolute, the metadata value is returned even if it is null.
        if (StringUtils.hasText(customEndpoint)
                && (customEndpoint.startsWith("http://") || customEndpoint.startsWith("https://"))) {
            return customEndpoint;
        }
        return metadataEndpoint;
    }

    /**
     * An empty endpoint returns the server address, which may be null. An absolute endpoint is
     * returned without needing a server. Otherwise exactly one slash joins them: server "S/" and
     * "oauth2/token" give "S/oauth2/token".
     */
    private String normalizeEndpoint(String serverAddr, String endpoint) {
        if (!StringUtils.hasText(endpoint)) {
            return serverAddr;
        }
        if (endpoint.toLowerCase().startsWith("http://") || endpoint.toLowerCase().startsWith("https://")) {
            return endpoint;
        }
        // A relative endpoint with no server address fails with IllegalArgumentException.
        Assert.hasText(serverAddr, "serverAddr为空");
        if (serverAddr.endsWith("/")) {
            serverAddr = serverAddr.substring(0, serverAddr.length() - 1);
        }
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        return serverAddr + endpoint;
    }

    /**
     * Any non-2xx status, transport error or parse error gives an empty map, which
     * buildEndpointInfo treats as a failed discovery.
     */
    private Map<String, Object> restExchangeByGet(String url) {
        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    null,
                    String.class
            );
            if (resp.getStatusCode().is2xxSuccessful()) {
                LOG.info("查询OAuth2服务端配置成功：{}", resp.getBody());
                return objectMapper.readValue(resp.getBody(), new TypeReference<HashMap<String, Object>>() {
                });
            }
            LOG.warn("查询OAuth2服务端配置失败：{}, {}", url, resp.getStatusCode());
        } catch (Exception e) {
            LOG.error("查询OAuth2服务端配置异常: {}", url, e);
        }
        return Collections.emptyMap();
    }

    /**
     * Holds one client's resolved endpoint URLs together with the server address that serves as
     * its default auth server.
     */
    protected static class EndpointInfo {
        private String serverAddr;
        private String authorizeEndpoint;
        private String tokenEndpoint;
        private String userinfoEndpoint;
        private String revocationEndpoint;
        private String jwksUri;

        public String getServerAddr() {
            return serverAddr;
        }

        public void setServerAddr(String serverAddr) {
            this.serverAddr = serverAddr;
        }

        public String getAuthorizeEndpoint() {
            return authorizeEndpoint;
        }

        public void setAuthorizeEndpoint(String authorizeEndpoint) {
            this.authorizeEndpoint = authorizeEndpoint;
        }

        public String getTokenEndpoint() {
            return tokenEndpoint;
        }

        public void setTokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
        }

        public String getUserinfoEndpoint() {
            return userinfoEndpoint;
        }

        public void setUserinfoEndpoint(String userinfoEndpoint) {
            this.userinfoEndpoint = userinfoEndpoint;
        }

        public String getRevocationEndpoint() {
            return revocationEndpoint;
        }

        public void setRevocationEndpoint(String revocationEndpoint) {
            this.revocationEndpoint = revocationEndpoint;
        }

        public String getJwksUri() {
            return jwksUri;
        }

        public void setJwksUri(String jwksUri) {
            this.jwksUri = jwksUri;
        }
    }

    /**
     * In-memory cache from request id to authorization details, bounded at 2000 entries that
     * expire one hour after writing. An entry lost to eviction or expiry makes code2Token fall
     * back to request-based client detection.
     */
    static class AuthorizeCacheDefault implements AuthorizeCacheable {
        private final Cache<String, AuthorizeDTO> authorizeCache;

        public AuthorizeCacheDefault() {
            this.authorizeCache = Caffeine.newBuilder()
                    .maximumSize(2000L)
                    .expireAfterWrite(Duration.ofMinutes(60)) // 一小时
                    .build();
        }

        @Override
        public void setCache(String reqId, AuthorizeDTO authorizeDTO) {
            // Writing to an existing id replaces the earlier details and restarts their one-hour
            // expiry.
            authorizeCache.put(reqId, authorizeDTO);
        }

        @Override
        public AuthorizeDTO get(String reqId) {
            // Returns null for an unknown, expired or evicted id.
            return authorizeCache.getIfPresent(reqId);
        }
    }

}
