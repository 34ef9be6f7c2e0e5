/*
 * Feign request interceptor that copies the current security principal onto each outgoing request
 * as user id, user name and token headers, reading the user from SecurityContextUtil at call time.
 */
package com.dradanex.boot.openfeign.config;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 传递用户信息拦截器
 */
class FeignAuthenticationContextInterceptor implements RequestInterceptor {

    private final static Logger logger = CloudtBootLoggerFactory.RPC_OPENFEIGN.getLogger(FeignAuthenticationContextInterceptor.class);

    @Override
    public void apply(RequestTemplate template) {
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // With no current user details, the template is left untouched, so any headers set
        // elsewhere stay as they are.
        if (user == null) {
            logger.debug("调用OpenFeign时传递用户信息失败，未获取到当前用户信息");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("OpenFeign调用，传递Token");
        }

        // When details exist but hold no user record, the four headers are removed instead, so the
        // request carries none of them.
        if (user.getUser() != null) {
            // Expects a non-null user id, because toString is called on it directly.
            template.header("current_user_id", user.getUser().getId().toString());
            template.header("current_user_name", user.getUser().getUsername());
            // Token headers are added only when the token has text; the same token is sent twice,
            // raw and as a Bearer Authorization value.
            String token = SecurityContextUtil.currentToken();
            if (StringUtils.hasText(token)) {
                template.header("current_auth_token", token);
                template.header("Authorization", "Bearer " + token);
            }
        } else {
            template.removeHeader("current_user_id");
            template.removeHeader("current_user_name");
            template.removeHeader("current_auth_token");
            template.removeHeader("Authorization");
        }

    }
}
