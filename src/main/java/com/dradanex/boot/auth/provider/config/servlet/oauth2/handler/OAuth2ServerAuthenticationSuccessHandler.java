/*
 * Finishes a successful servlet login either as a step in an OAuth2 authorization-code flow or as
 * a plain login that returns a token. It first unwraps the authentication and exposes the session
 * id in a header. It then checks the request saved before login, a resolvable request id or a
 * client_id parameter; any of these sends it down an OAuth2 branch that records an
 * OAuth2Authorization and then redirects or writes an authorize link. Otherwise it generates a
 * token, publishes it as a request attribute, fires the login callback and writes the result. The
 * setter-injected resolver and callback are used without null checks, so they need to be set
 * before the first login.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.CommonAuthenticationToken;
import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.client.config.support.AuthenticationCallable;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.cloudt.common.base.ApiResult;

import java.io.IOException;
import java.security.Principal;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationResponseType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Relies on the base class for URL prefixes, redirect support and response writing; each OAuth2
 * branch finishes the response itself, so the caller must not write again once true is returned.
 */
public class OAuth2ServerAuthenticationSuccessHandler extends AbstractOAuth2ServerHandler implements AuthenticationSuccessHandler {

    private static final Logger log = LogManager.getLogger(OAuth2ServerAuthenticationSuccessHandler.class);
    /**
     * Looked up once per success to find the request interrupted by login; replaceable through the
     * setter.
     */
    private RequestCache requestCache = new HttpSessionRequestCache();
    /**
     * Compared against the saved request's servlet path to spot an interrupted authorize request,
     * and used as the path of the authorize links built here.
     */
    private final String authorizationEndpoint;
    private final AuthorizationProperties authorizationProperties;
    /**
     * Keyed by the request id from the resolver; an entry missing there makes the id-based branch
     * fail with a timeout message.
     */
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;
    private final RegisteredClientRepository clientRepository;
    private final OAuth2AuthorizationService oAuth2AuthorizationService;
    /**
     * Optional: when unset, plain logins produce a null token inside an ok result.
     */
    private TokenGenerator tokenGenerator;
    private AuthenticationCallable authenticationCallable;
    private UniqueRequestResolver uniqueRequestResolver;

    public OAuth2ServerAuthenticationSuccessHandler(String authorizationEndpoint,
                                                    AuthorizationProperties authorizationProperties,
                                                    OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache,
                                                    RegisteredClientRepository clientRepository,
                                                    OAuth2AuthorizationService oAuth2AuthorizationService) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.authorizationProperties = authorizationProperties;
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
        this.clientRepository = clientRepository;
        this.oAuth2AuthorizationService = oAuth2AuthorizationService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // 解析真实Authentication
        if (authentication instanceof CommonAuthenticationToken) {
            // Unwrapped so the principal name and the Principal attribute stored in OAuth2
            // authorizations come from the wrapped authentication.
            authentication = ((CommonAuthenticationToken) authentication).getOriginal();
        }

        // Runs before any branch writes a body, because headers added after the response is
        // committed are lost.
        this.beforeReturn(request, response);

        // Null when no request was saved before login; the OAuth2 branch can still trigger from
        // the current request.
        SavedRequest savedRequest = requestCache.getRequest(request, response);
        if(this.attemptToHandleOAuth2Response(request, response, authentication, savedRequest)) {
            // 判定为OAuth2请求，进行回调
            authenticationCallable.onLogin(request, response, null, authentication);
            return;
        }

        OAuthToken authToken = generateToken(authentication);

        ApiResult<OAuthToken> result = ApiResult.ok(authToken);

        // 设置登录结果到请求属性
        request.setAttribute("cloudtLoginResult", result);
        // 回调在写入响应体之前，以便写入响应头（如单点登录票据的cookie）
        authenticationCallable.onLogin(request, response, authToken == null ? null : authToken.getAccessToken(), authentication);
        // 写入响应体
        writeResponse(response, result);
    }

    /**
     * getSession(false) never creates a session, so the header appears only when login left one
     * behind.
     */
    private void beforeReturn(HttpServletRequest request, HttpServletResponse response) {
        // 认证完成后写入X-Auth-SID头
        HttpSession session = request.getSession(false);
        if(session != null) {
            response.addHeader("X-Auth-SID", session.getId());
        }
    }

    private OAuthToken generateToken(Authentication authentication) {
        if(tokenGenerator == null) {
            return null;
        }
        return tokenGenerator.generate(authentication);
    }

    /**
     * Returns true only when it has written or redirected the response. A saved request for a
     * different path falls back to id or client_id detection; one for the authorize endpoint
     * records the authorization and then always answers, by redirect or by writing the link.
     */
    private boolean attemptToHandleOAuth2Response(HttpServletRequest request, HttpServletResponse response, Authentication authentication, SavedRequest savedRequest) throws IOException {
        if(savedRequest != null) {
            DefaultSavedRequest defaultSavedRequest = (DefaultSavedRequest) savedRequest;
            // The servlet path must match the configured endpoint exactly; otherwise the saved
            // request is only passed on as a URL-prefix source.
            if(!CharSequenceUtil.equals(obtainServletPath(savedRequest), authorizationEndpoint)) {
                return attemptHandleOAuth2Response(request, response, authentication, defaultSavedRequest);
            }

            String[] clientIds = savedRequest.getParameterValues(OAuth2ParameterNames.CLIENT_ID);
            // Only the first client_id value is used; an absent parameter yields null, which the
            // client lookup then has to handle.
            String clientId = clientIds != null && clientIds.length > 0 ? clientIds[0] : null;
            // 更新Authorization
            updateOAuth2Authorization(request, clientId, authentication, defaultSavedRequest);

            // Redirecting replays the saved authorize request, which can then find the
            // authorization saved just above.
            if(super.supportRedirect(request)) {
                super.sendRedirect(super.getUrlPrefix(defaultSavedRequest, authorizationProperties), defaultSavedRequest, request, response);
                return true;
            }

            this.writeOAuth2Response(request, response, defaultSavedRequest);
            return true;
        }

        // With nothing saved, detection relies solely on the current request.
        return attemptHandleOAuth2Response(request, response, authentication, null);
    }

    /**
     * 处理OAuth2回调请求
     *
     * @param request        HttpServletRequest
     * @param response       HttpServletResponse
     * @param authentication 登录认证结果
     * @param savedRequest   缓存请求
     * @return 已处理返回true，否则返回false
     * @throws IOException IOException
     */
    private boolean attemptHandleOAuth2Response(HttpServletRequest request, HttpServletResponse response,
                                                Authentication authentication, DefaultSavedRequest savedRequest) throws IOException {
        // 能解析出reqId时按reqId处理
        String reqId = uniqueRequestResolver.analyze(request);
        // A request id takes precedence over client_id, so a request carrying both follows the
        // cached code-request path.
        if(StringUtils.hasText(reqId)) {
            handleOAuth2ResponseByReqId(request, response, authentication, savedRequest, reqId);
            return true;
        }

        // 存在client_id时按客户端处理
        String clientId = request.getParameter("client_id");
        if(StringUtils.hasText(clientId)) {
            handleOAuth2ResponseByClientId(request, response, authentication, clientId);
            return true;
        }

        // False tells the caller to treat this as a plain login and issue a token.
        return false;
    }

    /**
     * 根据client_id处理OAuth2回调
     */
    private void handleOAuth2ResponseByClientId(HttpServletRequest request, HttpServletResponse response,
                                                Authentication authentication, String clientId) throws IOException {

        // Unlike the id path, nothing is stored here; the client only receives a fresh authorize
        // link to follow.
        log.info("OAuth2 Authorization ：{}, {}", clientId, authentication.getName());

        // 判定客户端是否存在
        RegisteredClient client = clientRepository.findByClientId(clientId);
        if(client == null) {
            log.error("客户端不存在：{}", clientId);
            writeResponse(response, ApiResult.fail("客户端不存在，请联系管理员确认配置正常"));
            return;
        }

        // 判定是否配置回调地址
        Set<String> redirectUris = client.getRedirectUris();
        // An empty redirect set cannot produce a usable link, so a failure result is written
        // instead.
        if(CollectionUtils.isEmpty(redirectUris)) {
            log.error("客户端配置错误，缺少配置回调地址：{}", clientId);
            writeResponse(response, ApiResult.fail("客户端配置错误，缺少配置回调地址，请联系管理员"));
            return;
        }

        // 选择回调地址，非本地环境优先选择
        String redirectUrl = redirectUris.stream()
                .filter(t -> !t.contains("127.0.0.1"))
                .findFirst().orElse(redirectUris.stream().findFirst().orElse(null));

        // 构建授权URI地址
        String urlPrefix = super.getUrlPrefix(request, this.authorizationProperties);
        // Produces prefix + endpoint +
        // ?client_id=…&response_type=code&scope=openid&redirect_uri=…, with no state parameter.
        String authorizeUrl = UriComponentsBuilder.fromUriString(urlPrefix)
                .path(authorizationEndpoint)
                .queryParam(OAuth2ParameterNames.CLIENT_ID, clientId)
                .queryParam(OAuth2ParameterNames.RESPONSE_TYPE, OAuth2AuthorizationResponseType.CODE.getValue())
                .queryParam(OAuth2ParameterNames.SCOPE, OidcScopes.OPENID)
                .queryParam(OAuth2ParameterNames.REDIRECT_URI, redirectUrl)
                .toUriString();

        // 写入授权码链接
        writeResponse(response, ApiResult.ok(authorizeUrl));
    }

    /**
     * 通过reqId处理OAuth2回调，更新OAuth2Authorization
     *
     * @param request        HttpServletRequest
     * @param response       HttpServletResponse
     * @param authentication 当前用户信息
     * @param savedRequest   缓存请求
     * @param reqId          reqId
     * @throws IOException IOException
     */
    private void handleOAuth2ResponseByReqId(HttpServletRequest request, HttpServletResponse response, Authentication authentication,
                                             DefaultSavedRequest savedRequest, String reqId) throws IOException {

        // Rebuilds the original authorization request from the cached token and saves an
        // authorization tied to the current user, so the authorize link it returns can complete
        // without another login.
        log.info("OAuth2 Authorization ：{}, {}", reqId, authentication.getName());

        // 获取授权码请求数据
        OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest = this.authorizationCodeRequestCache.getAuthenticationToken(reqId);
        // A missing entry means the id is unknown or its cache entry has expired, so a timeout
        // message is returned.
        if(codeRequest == null) {
            log.error("未找到授权码认证请求信息：{}", reqId);
            writeResponse(response, ApiResult.fail("认证信息已超时，请刷新后重试"));
            return;
        }

        // 判定客户端是否存在
        RegisteredClient client = clientRepository.findByClientId(codeRequest.getClientId());
        // The client is looked up by the cached request's client id, not by any parameter of the
        // current request.
        if(client == null) {
            writeResponse(response, ApiResult.fail("客户端不存在或已禁用"));
            return;
        }

        // 构建OAuth2AuthorizationRequest，并保存到OAuth2Authorization的Data
        OAuth2AuthorizationRequest authorizationRequest = OAuth2AuthorizationRequest.authorizationCode()
                .authorizationUri(codeRequest.getAuthorizationUri())
                .clientId(codeRequest.getClientId())
                .redirectUri(codeRequest.getRedirectUri())
                .scopes(codeRequest.getScopes())
                .state(codeRequest.getState())
                .additionalParameters(codeRequest.getAdditionalParameters())
                .build();

        // 构建Authorization
        OAuth2Authorization authorization = authorizationBuilder(client, authentication, authorizationRequest)
                .attribute(OAuth2ParameterNames.STATE, reqId)
                .build();

        // 保存到 OAuth2AuthorizationService
        this.oAuth2AuthorizationService.save(authorization);

        // First non-blank registered URI; it only decides whether redirecting is allowed, not
        // where the redirect goes.
        String redirectUri = CollectionUtils.isEmpty(client.getRedirectUris()) ? null
                : client.getRedirectUris().stream()
                .filter(CharSequenceUtil::isNotBlank).findFirst().orElse(null);

        // 返回认证链接
        String urlPrefix = savedRequest == null ? super.getUrlPrefix(request, authorizationProperties) : super.getUrlPrefix(savedRequest, authorizationProperties);
        // The authorization request's URI carries the cached host; normalizing swaps in the prefix
        // so the link goes through the externally visible address.
        String authorizeUrl = normalizeUrl(urlPrefix, authorizationRequest.getAuthorizationRequestUri());

        // 支持重定向方式处理OAuth2回调：重定向到授权地址，由其带上授权码回调客户端
        if(StringUtils.hasText(redirectUri) && supportRedirect(request)) {
            // Redirecting requires both a registered redirect URI and base-class redirect support;
            // otherwise the link is written into the body.
            sendRedirect(request, response, authorizeUrl);
            return;
        }

        // 写入授权码链接
        writeResponse(response, ApiResult.ok(authorizeUrl));
    }

    /**
     * 根据缓存请求构建并保存OAuth2Authorization
     */
    private void updateOAuth2Authorization(HttpServletRequest request, String clientId, Authentication authentication,
                                           DefaultSavedRequest savedRequest) {

        // 必须存在reqId才会更新
        String reqId = uniqueRequestResolver.analyze(request);
        // Without an id nothing is saved, yet the caller still redirects or writes the link for
        // the saved request.
        if(!StringUtils.hasText(reqId)) {
            log.debug("缺少state参数，无法确定为OAuth2请求");
            return;
        }

        // The saved URL and query identify which authorize request the authorization is built
        // from.
        log.info("OAuth2认证请求：{}，{}", savedRequest.getRequestURL(), savedRequest.getQueryString());

        // 判定客户端是否存在
        RegisteredClient client = clientRepository.findByClientId(clientId);
        if(client == null) {
            log.error("客户端不存在或已禁用：{}", clientId);
            return;
        }

        // Stays null when the saved request has no scope, leaving scopes unset on the rebuilt
        // request.
        Set<String> scopes = null;
        String scope = super.getParameter(savedRequest, OAuth2ParameterNames.SCOPE);
        if(StringUtils.hasText(scope)) {
            // The scope is split on spaces, e.g. "openid profile openid" becomes {openid,
            // profile}; duplicates collapse.
            scopes = new HashSet<>(Arrays.asList(StringUtils.delimitedListToStringArray(scope, " ")));
        }

        Map<String, Object> additionalParameters = new HashMap<>();
        // Standard parameters are skipped because the builder sets them explicitly; for
        // multi-valued parameters only the first value is kept.
        savedRequest.getParameterMap().forEach((key, value) -> {
            if(key.equals(OAuth2ParameterNames.RESPONSE_TYPE)
                    || key.equals(OAuth2ParameterNames.CLIENT_ID)
                    || key.equals(OAuth2ParameterNames.REDIRECT_URI)
                    || key.equals(OAuth2ParameterNames.SCOPE)
                    || key.equals(OAuth2ParameterNames.STATE)
            ) {
                return;
            }

            additionalParameters.put(key, value[0]);
        });

        // The rebuilt request keeps the client's own state, while the authorization's STATE
        // attribute holds the request id.
        OAuth2AuthorizationRequest authorizationRequest = OAuth2AuthorizationRequest.authorizationCode()
                .authorizationUri(savedRequest.getRequestURL())
                .clientId(clientId)
                .redirectUri(super.getParameter(savedRequest, OAuth2ParameterNames.REDIRECT_URI))
                .scopes(scopes)
                .state(super.getParameter(savedRequest, OAuth2ParameterNames.STATE))
                .additionalParameters(additionalParameters)
                .build();

        // Shares the builder used by the id path, so both record the principal, the rebuilt
        // request and the expiry the same way.
        OAuth2Authorization authorization = authorizationBuilder(client, authentication, authorizationRequest)
                .attribute(OAuth2ParameterNames.STATE, reqId)
                .build();

        this.oAuth2AuthorizationService.save(authorization);
    }

    /**
     * 规范化可用URL，以地址前缀替换默认地址的前缀
     *
     * @param uriPrefix 地址前缀
     * @param url       默认地址
     * @return 规范化的地址
     */
    private String normalizeUrl(String uriPrefix, String url) {
        // A blank prefix leaves the URL as it is.
        if(!StringUtils.hasText(uriPrefix)) {
            return url;
        }

        UriComponents uri = UriComponentsBuilder.fromUriString(url).build();
        return UriComponentsBuilder.fromUriString(uriPrefix).path(uri.getPath()).query(uri.getQuery())
                .build().toString();
    }

    /**
     * 写入OAuth2认证链接
     */
    private void writeOAuth2Response(HttpServletRequest request, HttpServletResponse response, DefaultSavedRequest savedRequest) throws IOException {
        // Called only from the saved-request branch, so the saved-request prefix is the one
        // normally chosen.
        String urlPrefix = savedRequest == null ? super.getUrlPrefix(request, authorizationProperties) : super.getUrlPrefix(savedRequest, authorizationProperties);
        String redirectUrl = super.obtainRedirectUrl(urlPrefix, savedRequest);
        super.writeResponse(response, ApiResult.ok(redirectUrl));
    }

    private String obtainServletPath(SavedRequest savedRequest) {
        if (savedRequest instanceof DefaultSavedRequest) {
            // Falls back to the request URI when the servlet path is blank.
            return CharSequenceUtil.blankToDefault(((DefaultSavedRequest) savedRequest).getServletPath(), ((DefaultSavedRequest) savedRequest).getRequestURI());
        } else {
            // Only the default saved-request type exposes the servlet path and URI this check
            // needs.
            throw new AuthorizationException("暂不支持的SavedRequest类型");
        }
    }

    /**
     * Stores the principal under the Principal class name and the request under
     * OAuth2AuthorizationRequest's class name. EXPIRES_IN is an absolute epoch second, now plus
     * 300, not a duration.
     */
    private static OAuth2Authorization.Builder authorizationBuilder(RegisteredClient registeredClient, Authentication principal, OAuth2AuthorizationRequest authorizationRequest) {
        return OAuth2Authorization.withRegisteredClient(registeredClient)
                .principalName(principal.getName())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .attribute(Principal.class.getName(), principal)
                .attribute(OAuth2AuthorizationRequest.class.getName(), authorizationRequest)
                .attribute(OAuth2ParameterNames.CLIENT_ID, registeredClient.getClientId())
                // 5分钟有效
                .attribute(OAuth2ParameterNames.EXPIRES_IN, Instant.now().plus(Duration.ofMinutes(5L)).getEpochSecond());
    }

    /**
     * Leaving this unset makes plain logins return an ok result with a null token.
     */
    public void setTokenGenerator(TokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }

    /**
     * Required: it is called on every success path that reaches the callback.
     */
    public void setAuthenticationCallable(AuthenticationCallable authenticationCallable) {
        this.authenticationCallable = authenticationCallable;
    }

    /**
     * Required: every OAuth2 detection and update starts by asking it for a request id.
     */
    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }

    /**
     * Has to read from the same cache that saved the request before login, or no saved request
     * will be found.
     */
    public void setRequestCache(RequestCache requestCache) {
        this.requestCache = requestCache;
    }
}
