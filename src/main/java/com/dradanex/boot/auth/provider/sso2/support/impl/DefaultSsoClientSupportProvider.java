package com.dradanex.boot.auth.provider.sso2.support.impl;

import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;
import com.dradanex.boot.auth.provider.sso2.common.TicketProvider;
import com.dradanex.boot.auth.provider.sso2.support.SsoClientSupportProvider;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 票据换取本系统的token：票据由单点登录服务端（{@link TicketProvider}，共用Redis）兑换为其登录用户，再以该用户登录
 */
public class DefaultSsoClientSupportProvider implements SsoClientSupportProvider {

    private final TicketProvider ticketProvider;
    private final AuthenticationCache authenticationCache;
    private final InternalAuthenticationGranter internalAuthenticationGranter;

    public DefaultSsoClientSupportProvider(TicketProvider ticketProvider, AuthenticationCache authenticationCache,
                                           InternalAuthenticationGranter internalAuthenticationGranter) {
        this.ticketProvider = ticketProvider;
        this.authenticationCache = authenticationCache;
        this.internalAuthenticationGranter = internalAuthenticationGranter;
    }

    @Override
    public ApiResult<OAuthToken> ticket2Token(HttpServletRequest request, HttpServletResponse response, String ticket) {
        Object token = ticketProvider.exchangeTicket(ticket);
        GeneralUserDetails user = token instanceof String && StringUtils.hasText((String) token)
                ? authenticationCache.getUserDetail((String) token) : null;
        if (user == null || user.getUserId() == null) {
            return ApiResult.fail("票据不存在或已过期，请重新登录");
        }
        try {
            return ApiResult.ok(internalAuthenticationGranter.authenticate(request, response,
                    new InternalAuthenticationGranter.InternalAuthenticationToken(InternalAuthenticationGranter.IdType.USER_ID,
                            user.getUserId().toString())));
        } catch (AuthenticationException e) {
            return ApiResult.fail("认证异常，" + e.getMessage());
        }
    }
}
