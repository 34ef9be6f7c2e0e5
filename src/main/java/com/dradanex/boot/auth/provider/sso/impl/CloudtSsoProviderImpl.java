/*
 * Completes an SSO login from a ticket. It looks up the local user named in the ticket's user
 * info, issues an OAuth token for that user, stores a Redis link from the ticket to the access
 * token, and runs a login callback. clearToken later follows the same Redis key from the ticket
 * back to the access token to drop the cached user. isAuthenticated checks a request's bearer
 * token against the authentication cache. Setters supply the account-type settings and the token
 * resolver, both of which fall back to defaults, and the callback that authentication invokes.
 */
package com.dradanex.boot.auth.provider.sso.impl;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.config.security.resolver.BearerTokenResolver;
import com.dradanex.boot.auth.client.config.security.resolver.impl.DefaultBearerTokenResolver;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.common.AuthAccountType;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.boot.auth.sso.SsoProvider;
import com.dradanex.boot.auth.sso.common.TicketAuthentication;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

public class CloudtSsoProviderImpl implements SsoProvider {

    private static final Logger log = LogManager.getLogger(CloudtSsoProviderImpl.class);

    private final TokenGenerator tokenGenerator;
    private final AuthenticationCache authenticationCache;
    private final UserDetailManager userDetailManager;
    private final RedisHelper redisHelper;
    private BearerTokenResolver bearerTokenResolver = new DefaultBearerTokenResolver();
    /**
     * May stay null, in which case validateAuthentication uses USER_NAME as the account type.
     */
    private AuthorizationSdkProperties sdkProperties;
    private DelegateAuthenticationCallable authenticationCallable;

    public CloudtSsoProviderImpl(TokenGenerator tokenGenerator, AuthenticationCache authenticationCache, UserDetailManager userDetailManager, RedisHelper redisHelper) {
        this.tokenGenerator = tokenGenerator;
        this.authenticationCache = authenticationCache;
        this.userDetailManager = userDetailManager;
        this.redisHelper = redisHelper;
    }

    @Override
    public boolean isAuthenticated(HttpServletRequest request) {
        // The resolved token is the cache key, and a request counts as authenticated only when the
        // cache returns user details for it.
        final String token = bearerTokenResolver.resolve(request);
        // 查询用户
        return authenticationCache.getUserDetail(token) != null;
    }


    @Override
    public TicketAuthentication authentication(HttpServletRequest request, HttpServletResponse response, TicketAuthentication authentication) throws AuthenticationException {
        // If the user cannot be found, this throws AuthorizationException before any token is
        // issued.
        TicketAuthentication authenticationToken = validateAuthentication(authentication);
        OAuthToken authToken = tokenGenerator.generate(authenticationToken);
        authenticationToken.setToken(authToken);
        try {
            // 保存token与ticket的关联
            redisHelper.execute(redisUtils -> {
                // The key is the fixed prefix plus the ticket; for example, ticket abc gives
                // cloudt:token:sso:abc. clearToken reads and deletes this same key, so the two
                // must stay in sync.
                redisUtils.set("cloudt:token:sso:" + authentication.getTicket(), authToken.getAccessToken());
                return null;
            });
            // 拓展回调
            authenticationCallable.onLogin(request, response, authToken.getAccessToken(),  authenticationToken);
            return authenticationToken;
        } catch (Exception e) {
            // Any failure in the Redis write or the callback is logged and rethrown as
            // IllegalStateException with its cause, so the generated token is not returned.
            log.error("单点登录保存token与ticket关联失败", e);
            throw new IllegalStateException("生成token失败", e);
        }
    }

    @Override
    public void clearToken(HttpServletRequest request, HttpServletResponse response, String ticket) {
        String token = null;
        // If the Redis read fails, the logout is aborted with IllegalStateException, and nothing
        // has been removed at that point.
        try {
            // 获取token与ticket的关联
            token = (String) redisHelper.execute(redisUtils -> redisUtils.get("cloudt:token:sso:" + ticket));
        } catch (Exception e) {
            log.error("单点登录获取token与ticket关联失败", e);
            throw new IllegalStateException("获取token失败", e);
        }
        // A missing or blank stored token leaves nothing to remove, so a second call for the same
        // ticket does nothing.
        if (StringUtils.hasText(token)) {
            // The key is deleted before the cache entry. Each removal has its own catch, so a
            // failed delete is only logged and the cached user is still removed.
            try {
                // 删除token与ticket的关联
                redisHelper.execute(redisUtils -> {
                    redisUtils.del("cloudt:token:sso:" + ticket);
                    return null;
                });
            } catch (Exception e) {
                log.error("单点登录获取token与ticket关联失败", e);
            }
            try {
                // 清除缓存
                authenticationCache.removeUserDetail(token);
            } catch (Exception e) {
                log.error("删除用户token失败", e);
            }
        }
    }

    /**
     * bearTokenResolver
     *
     * @param bearerTokenResolver bearer令牌解析器
     */
    public void setBearerTokenResolver(BearerTokenResolver bearerTokenResolver) {
        this.bearerTokenResolver = bearerTokenResolver;
    }

    /**
     * 设置sdk参数
     *
     * @param sdkProperties sdk参数
     */
    public void setSdkProperties(AuthorizationSdkProperties sdkProperties) {
        this.sdkProperties = sdkProperties;
    }

    public void setAuthenticationCallable(DelegateAuthenticationCallable authenticationCallable) {
        this.authenticationCallable = authenticationCallable;
    }

    /**
     * 验证用户信息
     * @param authentication 单点登录信息
     * @return 单点登录信息(已认证)
     */
    private TicketAuthentication validateAuthentication(TicketAuthentication authentication) {
        // The account type comes from the SSO settings and falls back to USER_NAME when no
        // properties are set or the setting is null.
        AuthAccountType accountType = null;
        if (sdkProperties != null) {
            accountType = sdkProperties.getSso().getAccountType();
        }
        if (accountType == null) {
            accountType = AuthAccountType.USER_NAME;
        }
        UserInfoDTO userInfoDTO = authentication.getUserInfoDTO();
        GeneralUserDetails userDetails = null;
        // The account type picks which field of the user info identifies the local user; for
        // example, MOBILE passes userInfoDTO.getMobile() to loadUserByMobile. A type not covered
        // here leaves userDetails null.
        switch (accountType) {
            case USER_ID:
                userDetails = userDetailManager.loadUserById(userInfoDTO.getUserId());
                break;
            case USER_NAME:
                userDetails = userDetailManager.loadUserByUsername(userInfoDTO.getUsername());
                break;
            case MOBILE:
                userDetails = userDetailManager.loadUserByMobile(userInfoDTO.getMobile());
                break;
            case EMAIL:
                userDetails = userDetailManager.loadUserByEmail(userInfoDTO.getEmail());
                break;
        }
        // Both a null lookup result and an unmatched account type end up here as
        // AuthorizationException.
        if (userDetails == null) {
            throw new AuthorizationException("用户不存在");
        }
        // A new token is built instead of changing the incoming one. It keeps the same ticket and
        // user info, has empty authorities, and takes the loaded user details as its principal.
        TicketAuthentication authenticationToken = new TicketAuthentication(authentication.getTicket(), userInfoDTO, Collections.emptyList());
        authenticationToken.setPrincipal(userDetails);
        return authenticationToken;
    }
}
