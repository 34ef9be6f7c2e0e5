/*
 * Base flow for authenticating a custom login token type. authenticate casts the incoming token to
 * the subclass's type and gets the user from retrieveUser. It then runs the pre-check, the
 * additional checks and the post-check in that order; any of them can abort by throwing. Last, it
 * builds a new authenticated token of the same class by reflection, carrying the mapped
 * authorities. Subclasses supply the user lookup and the token and mixin classes, and supports
 * uses the token class to decide which requests this provider takes. Collaborators arrive through
 * setter injection, so they are null until the container calls those setters.
 */
package com.dradanex.boot.auth.provider.security.grant;

import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.provider.CustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.config.properties.AuthorizationProviderProperties;
import com.dradanex.boot.auth.provider.provider.user.UserDetailManager;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.lang.reflect.Constructor;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.NullAuthoritiesMapper;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 自定义验证授权类
 */
public abstract class AbstractCustomAuthenticationProvider<T extends AbstractCustomAuthenticationToken<T>> implements CustomAuthenticationProvider {
    private static final Logger log = LogManager.getLogger(AbstractCustomAuthenticationProvider.class);

    /** 是否将用户名当做principal返回 */
    private boolean forcePrincipalAsString = false;
    /** 隐藏用户不存在的异常 */
    private boolean hideUserNotFoundExceptions = true;
    /** 身份认证预检查 */
    private UserDetailsChecker preAuthenticationChecks = new DefaultPreAuthenticationChecks();
    /** 身份认证后检查 */
    private UserDetailsChecker postAuthenticationChecks = new DefaultPostAuthenticationChecks();
    /** 授权映射器 */
    private GrantedAuthoritiesMapper authoritiesMapper = new NullAuthoritiesMapper();

    /**
     * Protected collaborators for subclasses such as retrieveUser implementations. They are filled
     * by the autowired setters below; userDetailManager is optional and can stay null.
     */
    protected PasswordEncoder passwordEncoder;
    protected UserDetailManager userDetailManager;
    protected AuthorizationProviderProperties configProperties;
    protected CredentialCheckable credentialCheckable;
    /** 认证检查类 */
    private ObjectProvider<AuthenticationCheckService> authenticationCheckServiceObjectProvider;

    /**
     * 获取用户信息
     *
     * @param authentication 验证凭证
     * @return 验证用户
     * @throws AuthenticationException 验证异常
     */
    @NonNull
    protected abstract GeneralUserDetails retrieveUser(T authentication)
            throws AuthenticationException;

    /**
     * 附加用户信息检查
     *
     * @param userDetail     用户信息
     * @param authentication 验证凭证
     * @throws AuthenticationException 异常
     */
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetail, T authentication)
            throws AuthenticationException {
        // By default this only runs the injected check services. An override that does not call
        // super skips those services.
        customAdditionalAuthenticationChecks(userDetail, authentication);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast is unchecked at runtime beyond the bound AbstractCustomAuthenticationToken.
        // Callers should pass only tokens for which supports returned true.
        final T authenticationToken = (T)authentication;

        GeneralUserDetails user = null;

        // 检索用户：重要方法1
        try {
            // Only UsernameNotFoundException is caught here; any other AuthenticationException
            // from the lookup passes straight to the caller.
            user = retrieveUser(authenticationToken);
        } catch (UsernameNotFoundException notFound) {
            // When hiding is on (the default), a missing account becomes the same
            // BadCredentialsException as a wrong password, so the response does not reveal whether
            // the account exists.
            if (!hideUserNotFoundExceptions) {
                throw notFound;
            } else {
                // 用户未找到，记录日志
                log.info("用户不存在：{}", authentication.getPrincipal());
                throw new BadCredentialsException("账号或密码错误");
            }
        }

        // 用户预处理，主要检查某些状态
        this.preAuthenticationChecks.check(user);

        // 附加信息检查：重要方法2
        additionalAuthenticationChecks(user, authenticationToken);

        // 用户检查后处理
        this.postAuthenticationChecks.check(user);

        // 截断principal，仅保留账号
        Object principalToReturn = user;
        // With this flag on, the returned token's principal is just the username string instead of
        // the full user object.
        if (this.forcePrincipalAsString) {
            principalToReturn = user.getUsername();
        }

        // Reached only after all three check stages passed without throwing.
        return createSuccessAuthentications(principalToReturn, authenticationToken, user);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Subclasses of the token type also match. A provider for token class A therefore accepts
        // a B that extends A, and it builds the success token as an A.
        return getAuthenticationTokenType().isAssignableFrom(authentication);
    }

    /**
     * 获取Token类型
     * @return token类型
     */
    public abstract Class<T> getAuthenticationTokenType();

    /**
     * 获取验证token的序列化适配类
     * @return mixin类
     */
    public abstract Class<?> getMixinAuthenticationTokenType();

    public boolean isHideUserNotFoundExceptions() {
        return hideUserNotFoundExceptions;
    }
    public void setHideUserNotFoundExceptions(boolean hideUserNotFoundExceptions) {
        this.hideUserNotFoundExceptions = hideUserNotFoundExceptions;
    }

    public UserDetailsChecker getPreAuthenticationChecks() {
        return preAuthenticationChecks;
    }
    public void setPreAuthenticationChecks(UserDetailsChecker preAuthenticationChecks) {
        this.preAuthenticationChecks = preAuthenticationChecks;
    }

    public UserDetailsChecker getPostAuthenticationChecks() {
        return postAuthenticationChecks;
    }
    public void setPostAuthenticationChecks(UserDetailsChecker postAuthenticationChecks) {
        this.postAuthenticationChecks = postAuthenticationChecks;
    }

    /**
     * 认证成功后返回的身份，首选{@code String}形式，还是{@code UserDetails}形式，在创建认证成功Token时使用
     */
    public boolean isForcePrincipalAsString() {
        return forcePrincipalAsString;
    }
    public void setForcePrincipalAsString(boolean forcePrincipalAsString) {
        this.forcePrincipalAsString = forcePrincipalAsString;
    }

    /**
     * The default NullAuthoritiesMapper returns the user's authorities unchanged.
     */
    public void setAuthoritiesMapper(GrantedAuthoritiesMapper authoritiesMapper) {
        this.authoritiesMapper = authoritiesMapper;
    }

    /**
     * Not required, so a context without a UserDetailManager bean still starts, leaving the field
     * null.
     */
    @Autowired(required = false)
    public void setUserDetailManager(UserDetailManager userDetailManager) {
        this.userDetailManager = userDetailManager;
    }

    @Autowired
    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Autowired
    public void setConfigProperties(AuthorizationProviderProperties configProperties) {
        this.configProperties = configProperties;
    }

    /**
     * An ObjectProvider lets zero, one or many AuthenticationCheckService beans exist. With none,
     * the additional checks do nothing.
     */
    @Autowired
    public void setAuthenticationCheckServiceObjectProvider(ObjectProvider<AuthenticationCheckService> authenticationCheckServiceObjectProvider) {
        this.authenticationCheckServiceObjectProvider = authenticationCheckServiceObjectProvider;
    }

    @Autowired
    public void setCredentialCheckable(CredentialCheckable credentialCheckable) {
        this.credentialCheckable = credentialCheckable;
    }

    private void customAdditionalAuthenticationChecks(GeneralUserDetails userDetail, T authentication) {
        // Runs every check service the provider yields; the first one that throws stops the login,
        // and later services are not called.
        for(AuthenticationCheckService authenticationCheckService : authenticationCheckServiceObjectProvider) {
            authenticationCheckService.additionalAuthenticationChecks(userDetail, authentication);
        }
    }

    /**
     * 创建验证通过封装类
     *
     * @param principal      the principal to return in the <code>Authentication</code> object
     * @param authentication the original authentication token
     * @param user           the authenticated user
     * @return the authenticated token
     */
    private Authentication createSuccessAuthentications(Object principal, T authentication, GeneralUserDetails user) {
        T result = null;
        // Authorities are mapped before the token is built, so the success token holds the mapped
        // set, not the raw user authorities.
        Collection<? extends GrantedAuthority> authorities = authoritiesMapper.mapAuthorities(user.getAuthorities());

        // Return the original credentials and details the user supplied
        try {
            // The token class must declare a (Object, Object, Collection) constructor. If it is
            // missing or throws, the failure is wrapped in AuthenticationServiceException.
            Constructor<T> tokenConstructor = this.getAuthenticationTokenType().getDeclaredConstructor(Object.class, Object.class, Collection.class);
            // The original credentials are carried into the success token unchanged.
            result = tokenConstructor.newInstance(principal, authentication.getCredentials(), authorities);
        } catch (Exception e) {
            throw new AuthenticationServiceException("创建Authentication Success Token失败", e);
        }

        // 详细信息设置
        result.setPrincipal(principal);
        // Request details and the terminal value are copied from the incoming token, so they
        // survive into the authenticated one.
        result.setDetails(authentication.getDetails());
        result.setTerminal(authentication.getTerminal());
        // Mutates the user object, setting its login account to the submitted principal's text.
        // When the user object itself is the returned principal, the result shows this value too.
        user.setLoginAccount(authentication.getPrincipal() == null ? null : authentication.getPrincipal().toString());

        log.debug("Authenticated user");

        return result;
    }

    //~ Inner Classes ==================================================================================================

    private static class DefaultPreAuthenticationChecks implements UserDetailsChecker {
        @Override
        public void check(UserDetails user) {
            // Rejects only a null user; every other account state is left to the post-check.
            if(user == null) {
                throw new UsernameNotFoundException("账号不存在");
            }
        }
    }

    private static class DefaultPostAuthenticationChecks implements UserDetailsChecker {
        @Override
        public void check(UserDetails user) {
            // Checks run in a fixed order and the first failure wins. For example, an account that
            // is both locked and disabled gets LockedException, not DisabledException.
            if (!user.isCredentialsNonExpired()) {
                log.debug("Failed to authenticate since user account credentials have expired");
                throw new CredentialsExpiredException("密码已过期");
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
    }
}
