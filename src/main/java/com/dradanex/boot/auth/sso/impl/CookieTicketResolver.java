/*
 * Finds an SSO ticket on an incoming request and writes or expires it as a cookie on the response.
 * obtain checks the request parameter first, then a header, then the cookies, and returns the
 * first value found. save and clear both read the configured cookie domains from the SSO
 * properties. Each of them adds one cookie per domain with path "/", so clearing reaches the same
 * domains that saving wrote to. If no domains are configured, both only log an error and write
 * nothing.
 */
package com.dradanex.boot.auth.sso.impl;

import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.sso.TicketResolver;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * cookie中存储ticket
 *
 *
 */
public class CookieTicketResolver implements TicketResolver {
    private static final Logger logger = LoggerFactory.getLogger(CookieTicketResolver.class);

    /**
     * Holds the SSO cookie settings; they are read on each save and clear call rather than copied
     * here.
     */
    private final AuthorizationSdkProperties sdkProperties;

    public CookieTicketResolver(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    @Override
    public String obtain(HttpServletRequest request) {
        // 优先从param获取
        String ticket = request.getParameter("ticket");
        // hasText rejects null, empty and whitespace-only values, so a blank parameter falls
        // through to the header check.
        if (StringUtils.hasText(ticket)) {
            return ticket;
        }

        // 再从header中获取
        ticket = request.getHeader("X-Auth-ticket");
        if (StringUtils.hasText(ticket)) {
            return ticket;
        }

        // 最后从cookie中获取
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, which is why null is
        // checked before the loop.
        if (cookies == null || cookies.length == 0) {
            return null;
        }

        // The first cookie with the ticket name is the one used. Its value is returned even if it
        // is blank, unlike the parameter and header checks.
        for (Cookie cookie : cookies) {
            if ("cloudt_ticket".equals(cookie.getName())) {
                logger.info("获取到ticket");
                return cookie.getValue();
            }
        }

        return null;
    }

    @Override
    public void save(HttpServletRequest request, HttpServletResponse response, String ticket) {
        AuthorizationSdkProperties.Sso sso = sdkProperties.getSso();
        writeToCookie(ticket, sso.getCookieDomains(), sso.getCookieHttpOnly(), sso.getCookieSecure(), response);
    }

    @Override
    public void clear(HttpServletRequest request, HttpServletResponse response) {
        clearCookie(sdkProperties.getSso().getCookieDomains(), response);
    }

    /**
     * 写入cookie，写入到配置的各个域名
     *
     * @param ticket   ticket
     * @param domains  domains
     * @param httpOnly httpOnly
     * @param secure   secure
     * @param response 响应对象
     */
    private void writeToCookie(String ticket, Set<String> domains, boolean httpOnly, boolean secure, HttpServletResponse response) {
        // 构造cookie数据
        if (CollectionUtils.isEmpty(domains)) {
            logger.error("sso ticket写入cookie失败，域名未配置");
            return;
        }
        // Builds one cookie per configured domain. For example, domains {a.com, b.com} give two
        // response cookies with the same name and value. No max age is set, so the browser keeps
        // them only for the session.
        List<Cookie> cookies = domains.stream().map(t -> {
            final Cookie cookie = new Cookie("cloudt_ticket", ticket);
            cookie.setDomain(t);
            cookie.setPath("/");
            cookie.setHttpOnly(httpOnly);
            cookie.setSecure(secure);

            return cookie;
        }).collect(Collectors.toList());

        // 写入cookie
        for (Cookie cookie : cookies) {
            response.addCookie(cookie);
        }
    }

    private void clearCookie(Set<String> domains, HttpServletResponse response) {
        if (CollectionUtils.isEmpty(domains)) {
            logger.error("sso ticket清理cookie失败，域名未配置");
            return;
        }

        List<Cookie> cookies = domains.stream().map(t -> {
            // A max age of 0 tells the browser to delete the cookie. The name, domain and path
            // must match those used in writeToCookie, or the browser keeps the original.
            final Cookie cookie = new Cookie("cloudt_ticket", null);
            cookie.setDomain(t);
            cookie.setPath("/");
            cookie.setMaxAge(0);

            return cookie;
        }).collect(Collectors.toList());

        for (Cookie cookie : cookies) {
            response.addCookie(cookie);
        }
    }
}
