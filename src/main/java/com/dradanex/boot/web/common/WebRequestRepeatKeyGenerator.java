/*
 * Produces a key that marks a web request as a repeat. A non-blank "X-Cloudt-Repeat" header is
 * returned as is. Otherwise the body (only for a CloudtRequestWrapper), full URL, query string and
 * caller identity are joined and MD5-hashed.
 */
package com.dradanex.boot.web.common;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.digest.MD5;

import com.dradanex.boot.wrapper.CloudtRequestWrapper;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.constraints.NotNull;

import org.springframework.util.StringUtils;

/**
 * <p>Title: WebRequestRepeatKeyGenerator</p>
 * <p>Description: Web请求重复标识生成器</p>
 */
@FunctionalInterface
public interface WebRequestRepeatKeyGenerator {

    /**
     * 生成请求标识
     *
     * @param request http请求
     * @return key
     */
    String generate(@NotNull HttpServletRequest request);


    class DefaultWebRequestRepeatKeyGenerator implements WebRequestRepeatKeyGenerator {
        private final MD5 md5 = MD5.create();

        @Override
        public String generate(HttpServletRequest request) {
            // hasText treats a missing, empty or whitespace-only header as absent, so such
            // requests fall through to the hash.
            String repeat = request.getHeader("X-Cloudt-Repeat");
            if (StringUtils.hasText(repeat)) {
                return repeat;
            }

            return buildKeyByRequest(request);
        }

        protected String buildKeyByRequest(HttpServletRequest request) {
            String rawBody = "";
            // 请求体仅在包装后的请求中可读取
            if (request instanceof CloudtRequestWrapper) {
                rawBody += ":&" + ObjectUtil.defaultIfNull(((CloudtRequestWrapper) request).getBodyString(), "emptyBody");
            }

            // Each part gets a ":&" prefix, and null parts get fixed placeholders, so a missing
            // value still adds a separate segment.
            rawBody += ":&" + request.getRequestURL().toString();
            rawBody += ":&" + ObjectUtil.defaultIfNull(request.getQueryString(), "emptyQuery");

            rawBody += ":&" + ObjectUtil.defaultIfNull(getUserPrincipal(request), "emptyUser");
            // 使用 md5 后是32位
            synchronized (md5) {
                return md5.digestHex(rawBody);
            }
        }

        protected String getUserPrincipal(HttpServletRequest request) {
            // Passing false means no session is created, so a caller without one falls back to the
            // remote user and then the principal name.
            HttpSession session = request.getSession(false);
            if (session != null) {
                return session.getId();
            }

            String user = request.getRemoteUser();
            if (StringUtils.hasText(user)) {
                return user;
            }

            Principal principal = request.getUserPrincipal();
            if (principal == null) {
                return null;
            }
            return principal.getName();
        }
    }
}
