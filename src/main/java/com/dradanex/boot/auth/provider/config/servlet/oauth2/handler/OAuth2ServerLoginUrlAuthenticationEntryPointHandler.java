/*
 * Redirects unauthenticated requests to a login page, either the client's own page or the
 * configured default. commence may first cache the parsed authorization-code request under a
 * sequence id from the resolver, and puts that id in a thread-local. It then delegates to the
 * superclass, which calls determineUrlToUseForThisRequest on the same thread; that method reads
 * the id back and appends it to a client login page. Relative login URLs are turned into absolute
 * ones with a prefix taken from a referer, from the authSvr parameter or from the configured
 * redirect prefix.
 */
package com.dradanex.boot.auth.provider.config.servlet.oauth2.handler;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.provider.config.servlet.oauth2.OAuth2AuthorizationCodeRequestCache;
import com.dradanex.boot.auth.resolver.UniqueRequestResolver;
import com.dradanex.boot.util.ObjUtil;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeRequestAuthenticationConverter;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.util.StringUtils;

/**
 * 客户端登录重定向
 *
 */
public class OAuth2ServerLoginUrlAuthenticationEntryPointHandler extends LoginUrlAuthenticationEntryPoint {
    private static final Logger log = LogManager.getLogger(OAuth2ServerLoginUrlAuthenticationEntryPointHandler.class);
    private final AuthorizationProperties properties;
    private final RegisteredClientRepository registeredClientRepository;
    private final OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache;
    /**
     * While this stays null, commence skips caching the authorization request and no Urq parameter
     * is ever added.
     */
    private UniqueRequestResolver uniqueRequestResolver = null;
    private RequestCache requestCache;

    /**
     * Carries the sequence id from commence into determineUrlToUseForThisRequest, because the
     * superclass calls that method without passing it along.
     */
    private final ThreadLocal<String> seqLocal = new ThreadLocal<>();

    public OAuth2ServerLoginUrlAuthenticationEntryPointHandler(
            AuthorizationProperties properties,
            RegisteredClientRepository registeredClientRepository,
            OAuth2AuthorizationCodeRequestCache authorizationCodeRequestCache
    ) {
        super(properties.getLoginPage());
        this.properties = properties;
        this.registeredClientRepository = registeredClientRepository;
        this.authorizationCodeRequestCache = authorizationCodeRequestCache;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        log.info("{}未认证，将转向登录页", request.getRequestURI());

        // 仅授权请求（带response_type）缓存授权码请求
        if (uniqueRequestResolver != null && request.getParameter("response_type") != null) {
            OAuth2AuthorizationCodeRequestAuthenticationToken codeRequest = (OAuth2AuthorizationCodeRequestAuthenticationToken) new OAuth2AuthorizationCodeRequestAuthenticationConverter().convert(request);
            // The id keys the cached request for seven days and is later sent to the login page as
            // Urq.
            String seqId = uniqueRequestResolver.signRequest(response);
            seqLocal.set(seqId);
            authorizationCodeRequestCache.setAuthenticationToken(seqId, codeRequest, Duration.ofDays(7));
        }
        // Optional; it only runs when a RequestCache has been set.
        if (requestCache != null) {
            requestCache.saveRequest(request, response);
        }

        // Removing the id in finally stops a pooled thread from adding a stale Urq to a later
        // request's redirect, even if the superclass throws.
        try {
            super.commence(request, response, authException);
        } finally {
            seqLocal.remove();
        }
    }

    @Override
    protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) {
        // 判断是否客户端已配置自定义登录页
        String clientId = obtainClientId(request);
        log.info("authorize client: {}", clientId);
        // A client-specific page is used only when client_id is present and that client has a
        // non-blank loginUrl setting; otherwise the default page below is used.
        if (StringUtils.hasText(clientId)) {
            // 客户端登录页
            String clientLoginPage = obtainClientLoginPage(clientId);
            if (StringUtils.hasText(clientLoginPage)) {
                String seqId = seqLocal.get();
                if (StringUtils.hasText(seqId)) {
                    // The separator depends on an existing query. With clientId "app" and seqId
                    // "s1", "/login" becomes "/login?ClientId=app&Urq=s1", and "/login?x=1"
                    // becomes "/login?x=1&ClientId=app&Urq=s1".
                    clientLoginPage = (clientLoginPage.contains("?") ? (clientLoginPage + "&") : (clientLoginPage + "?"))
                            + "ClientId=" + clientId
                            + "&Urq=" + seqId;
                }
                // The Referer header serves as a prefix only if it shares scheme and authority
                // with one of the client's redirect URIs; otherwise null is passed and the
                // configured prefix applies.
                String loginUrl = normalizeRedirectUrl(clientLoginPage, obtainClientReferer(clientId, request.getHeader("Referer")));
                log.info("client customize loginUrl：{}", loginUrl);
                return loginUrl;
            }
        }
        // 默认登录页
        String loginPage = properties.getLoginPage();
        // A null or blank default page is returned unchanged, without a ClientId or prefix.
        if (!StringUtils.hasText(loginPage)) {
            log.warn("未配置登录页地址");
            return loginPage;
        }

        // ClientId is always appended here, as an empty value when the request has no client_id.
        loginPage = (loginPage.contains("?") ? (loginPage + "&") : (loginPage + "?"))
                + "ClientId=" + ObjUtil.defaultIfNull(clientId, "");

        // The default page takes its prefix from the authSvr request parameter rather than from
        // the Referer header.
        String resultPage = normalizeRedirectUrl(loginPage, request.getParameter("authSvr"));
        log.info("loginUrl:{} -> {}", loginPage, resultPage);
        return resultPage;
    }

    public void setUniqueRequestResolver(UniqueRequestResolver uniqueRequestResolver) {
        this.uniqueRequestResolver = uniqueRequestResolver;
    }

    public void setRequestCache(RequestCache requestCache) {
        this.requestCache = requestCache;
    }

    private String normalizeRedirectUrl(@NotBlank String url, String referUrl) {
        String tempUrl = url.toLowerCase();
        if (!tempUrl.startsWith("http://") && !tempUrl.startsWith("https://")) {
            String urlPrefix = null;
            if (StringUtils.hasText(referUrl)) {
                // A malformed refer string makes URI.create throw IllegalArgumentException, and
                // that exception is not caught here.
                URI referUri = URI.create(referUrl);
                String referPath = referUri.getPath();
                if (referUri.getScheme() != null && referUri.getRawAuthority() != null) {
                    urlPrefix = referUri.getScheme() + "://" + referUri.getRawAuthority();
                } else {
                    urlPrefix = StringUtils.hasText(referPath)
                            ? referUrl.substring(0, referUrl.indexOf(referPath))
                            : referUrl;
                }
            }
            if (!StringUtils.hasText(urlPrefix)) {
                urlPrefix = properties.getRedirectUriPrefix();
            }
            if (urlPrefix == null) {
                urlPrefix = "";
            }
            return url.startsWith("/") ? (urlPrefix + url) : (urlPrefix + "/" + url);
        }
        return url;
    }

    private String convertUrlForRefer(String url, String referer) {
        URI uri = URI.create(url);
        String path = CharSequenceUtil.blankToDefault(uri.getPath(), "");

        URI refererUri = URI.create(referer);
        String pathReferPath = refererUri.getPath();

        if (!StringUtils.hasText(pathReferPath)) {
            return referer + path;
        }

        return referer.substring(0, referer.indexOf(pathReferPath)) + path;
    }

    private String obtainClientLoginPage(String clientId) {
        // Returns null for an unknown client. The loginUrl setting is cast to String, so it must
        // hold a string or be absent.
        RegisteredClient client = registeredClientRepository.findByClientId(clientId);
        if (client == null) {
            return null;
        }
        return (String) client.getClientSettings().getSetting("loginUrl");
    }

    /**
     * 来源页须与客户端的某个回调地址同源，否则不作为登录页的前缀
     */
    private String obtainClientReferer(String clientId, String referer) {
        // Returns null when the client is unknown or the referer is blank. Scheme and raw
        // authority are compared ignoring case, while paths are not compared. Because the raw
        // authority is compared as text, an explicit port must match as written.
        RegisteredClient client = registeredClientRepository.findByClientId(clientId);
        if (client == null || !StringUtils.hasText(referer)) {
            return null;
        }
        URI referUri = URI.create(referer);
        return client.getRedirectUris().stream().map(URI::create)
                .anyMatch(uri -> CharSequenceUtil.equalsIgnoreCase(uri.getScheme(), referUri.getScheme())
                        && CharSequenceUtil.equalsIgnoreCase(uri.getRawAuthority(), referUri.getRawAuthority())) ? referer : null;
    }

    /**
     * Returns null when the request has no client_id parameter.
     */
    private String obtainClientId(HttpServletRequest request) {
        return request.getParameter("client_id");
    }
}
