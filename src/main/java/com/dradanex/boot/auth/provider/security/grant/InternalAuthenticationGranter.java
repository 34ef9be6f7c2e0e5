/*
 * Authenticates a caller identified only by an ID and an ID type, without checking a password, and
 * returns generated access and refresh tokens. The authenticate method drives the flow. load
 * resolves the user through loadUser, then runs the account-status checker and every injected
 * AuthenticationCheckService. It then builds an authenticated token that TokenGenerator turns into
 * an OAuthToken. An optional DelegateAuthenticationCallable is notified of the success or failure
 * before authenticate returns or rethrows. The check-service list is filled by Spring through the
 * autowired setter before authentication runs.
 */
package com.dradanex.boot.auth.provider.security.grant;

import cn.hutool.core.util.StrUtil;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.client.common.LoginType;
import com.dradanex.boot.auth.client.config.security.handler.DelegateAuthenticationCallable;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.boot.auth.provider.security.generator.token.TokenGenerator;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

/**
 * 内部认证颁发者
 *
 */
public class InternalAuthenticationGranter {
    private static final Logger log = LogManager.getLogger(InternalAuthenticationGranter.class);

    private final UserDetailManager userDetailManager;
    private final TokenGenerator tokenGenerator;
    /**
     * Defaults to defaultAuthenticationChecker, which checks account status only and never the
     * credentials.
     */
    private UserDetailsChecker userDetailsChecker = this::defaultAuthenticationChecker;
    private List<AuthenticationCheckService> authenticationCheckService;
    private DelegateAuthenticationCallable delegateAuthenticationCallable;

    public InternalAuthenticationGranter(final UserDetailManager userDetailManager,
                                         final TokenGenerator tokenGenerator) {
        this.userDetailManager = userDetailManager;
        this.tokenGenerator = tokenGenerator;
    }

    /**
     * 认证
     *
     * @param request             请求
     * @param response            响应
     * @param authenticationToken 内部认证Token
     * @return 生成的访问与刷新令牌
     */
    public OAuthToken authenticate(final HttpServletRequest request,
                                          final HttpServletResponse response,
                                          @NotNull final InternalAuthenticationToken authenticationToken) {
        // Only AuthenticationException is caught. Any other exception, such as the
        // IllegalArgumentException from Assert.notNull in loadUser for a null idType, skips the
        // callbacks and propagates at once.
        AuthenticationException exception = null;
        InternalAuthenticationToken authentication = null;
        OAuthToken token = null;
        try {
            authentication = load(authenticationToken);
            token = tokenGenerator.generate(authentication);
        } catch (AuthenticationException e) {
            exception = e;
        }

        // 回调
        if (delegateAuthenticationCallable != null) {
            // A failure inside either callback is logged and swallowed, so a broken callback never
            // changes the returned token or the rethrown exception.
            try {
                if (exception == null) {
                    // Reached only when load and generate both completed. Here authentication is
                    // the new authenticated token, not the caller's input.
                    delegateAuthenticationCallable.onLogin(
                            request, response, token.getAccessToken(), authentication);
                } else {
                    // The caller's original unauthenticated token is passed, because no
                    // authenticated one was built.
                    delegateAuthenticationCallable.onLoginFailure(
                            request, response, authenticationToken, exception);
                }
            } catch (Exception e) {
                log.info("认证回调异常", e);
            }
        }
        //重新抛出异常
        if (exception != null) {
            // Rethrown after the callback, so listeners are told about the failure before the
            // caller sees it.
            throw exception;
        }
        return token;
    }

    /**
     * Steps run in order: lookup, then status checks, then each extra check service in provider
     * order. The first exception stops the rest. The result carries the loaded user details as
     * principal, no credentials, an empty authority list and the authenticated flag set.
     */
    private InternalAuthenticationToken load(InternalAuthenticationToken authenticationToken) {
        GeneralUserDetails userDetails = loadUser(authenticationToken.getIdType(), authenticationToken.getId());
        userDetailsChecker.check(userDetails);
        for (AuthenticationCheckService checkService : authenticationCheckService) {
            checkService.additionalAuthenticationChecks(userDetails, authenticationToken);
        }
        return new InternalAuthenticationToken(
                authenticationToken.getIdType(),
                authenticationToken.getId(),
                userDetails,
                Collections.emptyList());
    }

    @Autowired
    public void setAuthenticationCheckServiceObjectProvider(
            final ObjectProvider<AuthenticationCheckService> authenticationCheckServiceObjectProvider) {
        // Collects every AuthenticationCheckService bean available. If there are none, the list is
        // empty and load runs only the default status checks.
        this.authenticationCheckService = authenticationCheckServiceObjectProvider
                .stream().collect(Collectors.toList());
    }

    /**
     * 设置委托认证可执行类
     *
     * @param delegateAuthenticationCallable 委托认证可执行类
     */
    public void setDelegateAuthenticationCallable(DelegateAuthenticationCallable delegateAuthenticationCallable) {
        this.delegateAuthenticationCallable = delegateAuthenticationCallable;
    }

    /**
     * 按不同类型ID加载用户信息
     *
     * @param idType ID类型
     * @param id     ID
     * @return 用户信息
     * @throws AuthorizationException
     */
    private GeneralUserDetails loadUser(IdType idType, String id) {

        // A blank id is rejected before idType is examined. For example, id "  " with a null
        // idType gives AuthorizationException, not an assertion failure.
        if (StrUtil.isBlank(id)) {
            throw new AuthorizationException("账号不存在或已禁用");
        }

        Assert.notNull(idType, "加载用户失败，ID类型为空");

        // Each supported type maps to one UserDetailManager lookup. A lookup returning null is
        // reported later by defaultAuthenticationChecker as UsernameNotFoundException.
        switch (idType) {
            case USER_ID:
                return userDetailManager.loadUserById(id);
            case USERNAME:
                return userDetailManager.loadUserByUsername(id);
            case EMAIL:
                return userDetailManager.loadUserByEmail(id);
            case MOBILE:
                return userDetailManager.loadUserByMobile(id);
            default:
                throw new AuthorizationException("认证失败，暂不支持的账号类型");
        }
    }

    /**
     * 默认认证检查
     *
     * @param user 用户信息
     */
    private void defaultAuthenticationChecker(UserDetails user) {
        // Checks run in a fixed order: missing, locked, disabled, expired. A user who is both
        // locked and disabled therefore gets LockedException.
        if (user == null) {
            throw new UsernameNotFoundException("账号不存在或已禁用");
        }

        if (!user.isAccountNonLocked()) {
            log.debug("Failed to authenticate since user account is locked");
            throw new LockedException("账号已锁定");
        }

        if (!user.isEnabled()) {
            log.debug("Failed to authenticate since user account is disabled");
            throw new DisabledException("账号已禁用");
        }

        if (!user.isAccountNonExpired()) {
            log.debug("Failed to authenticate since user account has expired");
            throw new AccountExpiredException("账号已过期");
        }
    }

    /**
     * ID类型
     */
    public enum IdType {
        /**
         * 用户ID
         */
        USER_ID,
        /**
         * 用户名
         */
        USERNAME,
        /**
         * 手机号
         */
        MOBILE,
        /**
         * 邮箱
         */
        EMAIL
    }

    /**
     * 内部认证token
     */
    public static final class InternalAuthenticationToken
            extends AbstractCustomAuthenticationToken<InternalAuthenticationToken> {
        private static final long serialVersionUID = -6577165524964905618L;

        private final IdType idType;
        private final String id;

        @Override
        public LoginType loginType() {
            return LoginType.INTERNAL;
        }

        @Override
        public InternalAuthenticationToken convert(HttpServletRequest request) {
            return null;
        }

        public InternalAuthenticationToken() {
            super(null, null);
            idType = null;
            id = null;
        }

        /**
         * Request-side form: the authenticated flag is explicitly false. This is what authenticate
         * expects as input.
         */
        public InternalAuthenticationToken(IdType idType, String id) {
            super(null, null);
            this.idType = idType;
            this.id = id;
            super.setAuthenticated(false);
        }

        /**
         * Result form built by load. Credentials are always null and the flag is set to true.
         */
        public InternalAuthenticationToken(IdType idType, String id, Object principal, Collection<GrantedAuthority> authorities) {
            super(principal, null, authorities);
            this.idType = idType;
            this.id = id;
            super.setAuthenticated(true);
        }

        public IdType getIdType() {
            return idType;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            // Prints only the ID type and ID; the principal and authorities are left out.
            return "InternalAuthenticationToken{" +
                    "idType=" + idType +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
