package com.dradanex.boot.auth.resolver.impl;

import com.dradanex.boot.auth.resolver.UniqueRequestResolver;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * 请求唯一标识：写入同名的响应头与cookie，从请求头、参数或cookie中解析
 */
public class DefaultUniquestResolver implements UniqueRequestResolver {

    /**
     * 请求头、参数及cookie的名称
     */
    private final String name;

    /**
     * cookie有效期（秒）
     */
    private int cookieMaxAge = 3600;

    public DefaultUniquestResolver(String name) {
        this.name = name;
    }

    @Override
    public String signRequest(HttpServletResponse response) {
        String unq = UUID.randomUUID().toString().replace("-", "");
        response.setHeader(name, unq);
        Cookie cookie = new Cookie(name, unq);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(cookieMaxAge);
        response.addCookie(cookie);
        return unq;
    }

    @Override
    public String analyze(HttpServletRequest request) {
        String unq = request.getHeader(name);
        if (!StringUtils.hasText(unq)) {
            unq = request.getParameter(name);
        }
        if (!StringUtils.hasText(unq)) {
            Cookie cookie = WebUtils.getCookie(request, name);
            return cookie == null ? unq : cookie.getValue();
        }
        return unq;
    }

    @Override
    public void clear(HttpServletResponse response, String unq) {
        Cookie cookie = new Cookie(name, null);
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public void setCookieMaxAge(int cookieMaxAge) {
        this.cookieMaxAge = cookieMaxAge;
    }
}
