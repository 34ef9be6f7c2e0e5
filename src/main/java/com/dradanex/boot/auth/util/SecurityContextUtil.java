/*
 * Resolves the current caller's identity from Spring Security's context. The public accessors
 * first read claims from the request's JWT, which is either held by a JwtAuthenticationToken or
 * decoded from a BearerTokenAuthenticationToken's raw token. When a claim is missing they fall
 * back to the registered AuthenticationContext beans. Full user details come from the
 * AuthenticationCache, keyed by the token value. The first lookup replaces the context's
 * authentication with a CommonAuthenticationToken wrapping the original, so later calls take the
 * short branch. Beans are fetched lazily through ContextBeanHolder, and each "required" variant
 * reports absence through SecurityUtil.throwUnauthorizedException.
 */
package com.dradanex.boot.auth.util;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.auth.AuthorizedClient;
import com.dradanex.boot.auth.BearerTokenAuthenticationToken;
import com.dradanex.boot.auth.CommonAuthenticationToken;
import com.dradanex.boot.auth.client.config.support.AuthenticationCache;
import com.dradanex.boot.auth.client.config.support.AuthenticationContext;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Spring Security相关工具类
 *
 */
public class SecurityContextUtil {

    private static final Logger log = LogManager.getLogger(SecurityContextUtil.class);

    /**
     * Shared by all static calls; bean providers are looked up on first use rather than at class
     * load.
     */
    private static final ContextBeanHolder CONTEXT_BEAN_HOLDER = new ContextBeanHolder();

    /**
     * Protected so the class is not instantiated directly yet can still be subclassed.
     */
    protected SecurityContextUtil() {
    }

    /**
     * 获取当前用户ID
     *
     * @return 用户ID
     */
    @Nullable
    public static Long currentUserId() {
        // The claims map is empty when no JWT is available, so a missing claim and a missing token
        // both fall through to the AuthenticationContext beans.
        Long userId = (Long) currentUserClaims().get("yst_ui");
        if (userId != null) {
            return userId;
        }
        return currentAuthenticationProperty(AuthenticationContext::getUserId);
    }

    /**
     * 获取当前用户名
     *
     * @return 用户名
     */
    @Nullable
    public static String currentUserName() {
        String username = (String) currentUserClaims().get("yst_un");
        // hasText also treats an empty or blank claim as absent, unlike the plain null checks used
        // for the ID claims.
        if (StringUtils.hasText(username)) {
            return username;
        }
        return currentAuthenticationProperty(AuthenticationContext::getUsername);
    }

    /**
     * 获取租户ID
     *
     * @return 租户ID
     */
    @Nullable
    public static Long currentTenantId() {
        Long tenantId = (Long) currentUserClaims().get("yst_ti");
        if (tenantId != null) {
            return tenantId;
        }
        return currentAuthenticationProperty(AuthenticationContext::getTenantId);
    }

    /**
     * 获取当前用户详细实体
     *
     * @return User Detail
     */
    @Nullable
    public static GeneralUserDetails currentUser() {
        return currentUser(false);
    }

    /**
     * 获取当前用户详细实体<br/>
     * 为空时抛出未认证异常
     *
     * @return User Detail
     */
    @NonNull
    public static GeneralUserDetails currentUserIfUnauthorizedThrow() {
        // With required=true, currentUser throws through SecurityUtil before it could return null,
        // so requireNonNull only guards the declared contract.
        return Objects.requireNonNull(currentUser(true));
    }

    /**
     * 获取当前请求 token
     *
     * @return token
     */
    @Nullable
    public static String currentToken() {
        // For a bearer token this decodes the raw string with the JwtDecoder bean; for a
        // CommonAuthenticationToken the wrapped original authentication is used.
        Jwt jwt = currentAuthenticationJwt();
        if (jwt == null) {
            return null;
        }

        return jwt.getTokenValue();
    }

    /**
     * 用于在登录成功后，重新设置用户信息
     *
     * @param user 用户信息
     */
    public static void updateCurrentUser(@NonNull GeneralUserDetails user) {
        Assert.notNull(user, "用户信息为空");
        // Cached user details are keyed by the raw token value, so without a JWT there is nothing
        // to key on and the caller is treated as unauthenticated.
        Jwt jwt = currentAuthenticationJwt();
        if (jwt == null) {
            SecurityUtil.throwUnauthorizedException();
            return;
        }
        // 去除详细信息
        user.setExtendInfo(null);

        // 按token的过期时间设置缓存有效期
        Duration ttl = null;
        // The cache entry lives as long as the token: a JWT expiring 30 minutes from now gives a
        // 30-minute TTL, and a JWT with no expiry passes a null TTL to the cache.
        if( jwt.getExpiresAt() != null){
            ttl = Duration.between(Instant.now(), jwt.getExpiresAt());
        }
        CONTEXT_BEAN_HOLDER.getAuthenticationCache().setUserDetail(jwt.getTokenValue(), user, ttl);
    }

    public static GeneralUserDetails convertToken(String token) {
        // Returns whatever the cache holds for the raw token; by the cache's contract this is null
        // for an unknown or expired token.
        return CONTEXT_BEAN_HOLDER.getAuthenticationCache().getUserDetail(token);
    }

    public static AuthorizedClient currentAuthorizedClient() {
        return currentAuthorizedClient(false);
    }

    public static AuthorizedClient currentAuthorizedClientIfUnauthorizedThrow() {
        return currentAuthorizedClient(true);
    }

    /**
     * Tries three sources in order: a CommonAuthenticationToken's stored details, then a bearer
     * token whose principal is already a GeneralUserDetails, then a cache lookup keyed by the JWT.
     * With required=true, every empty result throws instead of returning null.
     */
    private static GeneralUserDetails currentUser(boolean required) {
        // 认证信息为空则为未认证
        // 如果是匿名用户，也认为是未认证
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            if (required) {
                SecurityUtil.throwUnauthorizedException();
            }
            return null;
        }

        GeneralUserDetails userDetails = null;
        CommonAuthenticationToken commonAuthenticationToken = null;
        if (authentication instanceof CommonAuthenticationToken) {
            commonAuthenticationToken = (CommonAuthenticationToken) authentication;
            userDetails = commonAuthenticationToken.getUserDetails();
            if (required && userDetails == null) {
                SecurityUtil.throwUnauthorizedException();
            }
            // A wrapper installed by an earlier call is returned as is, even when it carries null
            // details, so the cache is not consulted again for this security context.
            return userDetails;
        }
        if (authentication instanceof BearerTokenAuthenticationToken
                && authentication.getPrincipal() instanceof GeneralUserDetails) {
            userDetails = (GeneralUserDetails) authentication.getPrincipal();
            if (required && userDetails == null) {
                SecurityUtil.throwUnauthorizedException();
            }
            return userDetails;
        }
        // 获取原始JWT
        AuthorizedClient authorizedClient = null;
        // 从缓存中获取对应token的认证信息
        Jwt jwt = currentAuthenticationJwt(authentication);
        // A null JWT here covers authentication types other than JWT and bearer tokens, which
        // currentAuthenticationJwt(Authentication) logs and rejects.
        if (jwt != null) {
            userDetails = convertToken(jwt.getTokenValue());
            authorizedClient = AuthorizedClient.buildByJwt(jwt);
            // 更新上下文中用户认证信息为详细认证信息
            commonAuthenticationToken = new CommonAuthenticationToken(
                    authentication,
                    userDetails,
                    authentication.getAuthorities());
            commonAuthenticationToken.setAuthorizedClient(authorizedClient);
            // The wrapper keeps the original authentication and its authorities, so
            // currentAuthenticationJwt() can still reach the JWT through getOriginal afterwards.
            SecurityContextHolder.getContext().setAuthentication(commonAuthenticationToken);
        }
        if (userDetails == null) {
            log.debug("获取当前用户信息失败，token不存在或已过期");
            if (required) {
                SecurityUtil.throwUnauthorizedException();
            }
            return null;
        }

        return userDetails;
    }

    /**
     * Mirrors currentUser but returns the AuthorizedClient. Its fallback builds the client from
     * the JWT and installs the same CommonAuthenticationToken wrapper, so calling either method
     * primes the other.
     */
    private static AuthorizedClient currentAuthorizedClient(boolean required) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            if (required) {
                SecurityUtil.throwUnauthorizedException();
            }
            return null;
        }
        if (authentication instanceof CommonAuthenticationToken) {
            // 如果是当前库支持的Authentication实现，直接读取实现内容设置
            AuthorizedClient client = ((CommonAuthenticationToken) authentication).getAuthorizedClient();
            if (required && client == null) {
                SecurityUtil.throwUnauthorizedException();
            }
            return client;
        }
        if (authentication instanceof BearerTokenAuthenticationToken) {
            // bearer 直接读取
            AuthorizedClient client = ((BearerTokenAuthenticationToken) authentication).getAuthorizedClient();
            if (required && client == null) {
                SecurityUtil.throwUnauthorizedException();
            }
            return client;
        }
        GeneralUserDetails userDetails = null;
        AuthorizedClient authorizedClient = null;
        // 从缓存中获取对应token的认证信息
        Jwt jwt = currentAuthenticationJwt(authentication);
        if (jwt != null) {
            userDetails = convertToken(jwt.getTokenValue());
            authorizedClient = AuthorizedClient.buildByJwt(jwt);
            // 更新上下文中用户认证信息为详细认证信息
            CommonAuthenticationToken commonAuthenticationToken = new CommonAuthenticationToken(
                    authentication,
                    userDetails,
                    authentication.getAuthorities());
            commonAuthenticationToken.setAuthorizedClient(authorizedClient);
            SecurityContextHolder.getContext().setAuthentication(commonAuthenticationToken);
        }
        // Unlike currentUser, success here depends only on a JWT being found; a cache miss for the
        // user details still yields a client.
        if (required &&  authorizedClient == null) {
            SecurityUtil.throwUnauthorizedException();
        }
        return authorizedClient;
    }

    /**
     * Returning an empty map rather than null lets callers call get() directly without a null
     * check.
     */
    private static Map<String, Object> currentUserClaims() {
        Jwt jwt = currentAuthenticationJwt();
        if (jwt == null) {
            return Collections.emptyMap();
        }

        return jwt.getClaims();
    }

    /**
     * Unwraps a CommonAuthenticationToken to its original authentication, because the one-argument
     * overload does not recognise the wrapper type.
     */
    private static Jwt currentAuthenticationJwt() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        } else if (authentication instanceof CommonAuthenticationToken) {
            return currentAuthenticationJwt(((CommonAuthenticationToken) authentication).getOriginal());
        }

        return currentAuthenticationJwt(authentication);
    }

    private static Jwt currentAuthenticationJwt(Authentication authentication) {
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }

        // A JwtAuthenticationToken already carries a decoded Jwt, whereas a bearer token holds
        // only the raw string and is decoded on every call.
        if (authentication instanceof JwtAuthenticationToken jwtAuthenticationToken) {
            return jwtAuthenticationToken.getToken();
        } else if (authentication instanceof BearerTokenAuthenticationToken bearerTokenAuthenticationToken) {
            String token = bearerTokenAuthenticationToken.getToken();
            return CONTEXT_BEAN_HOLDER.getJwtDecoder().decode(token);
        } else {
            log.debug("暂不支持的Authentication类型：{}", authentication.getClass().getName());
            return null;
        }
    }

    /**
     * Asks each AuthenticationContext bean in the provider's iteration order and returns the first
     * non-null value. For example, if the first bean returns null for the user ID and the second
     * returns 42, the result is 42; with no beans at all the result is null.
     */
    private static <T> T currentAuthenticationProperty(Function<AuthenticationContext, T> apply) {
        Iterator<AuthenticationContext> contextIterator = CONTEXT_BEAN_HOLDER.getAuthenticationContext();

        while (contextIterator.hasNext()) {
            T value = apply.apply(contextIterator.next());
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Caches one ObjectProvider per bean type, so repeated calls skip the application-context
     * lookup.
     */
    static class ContextBeanHolder {

        private final Map<Class<?>, ObjectProvider<Object>> sharedBeans = new HashMap<>();

        public JwtDecoder getJwtDecoder() {
            // getIfAvailable yields null when no JwtDecoder bean is defined.
            return getSharedBean(JwtDecoder.class).getIfAvailable();
        }

        public AuthenticationCache getAuthenticationCache() {
            return getSharedBean(AuthenticationCache.class).getIfAvailable();
        }

        public Iterator<AuthenticationContext> getAuthenticationContext() {
            return getSharedBean(AuthenticationContext.class).iterator();
        }

        /**
         * A null provider is not stored in the map, so a failed lookup is retried on the next
         * call.
         */
        private <T> ObjectProvider<T> getSharedBean(Class<T> clazz) {
            ObjectProvider<Object> objectProvider = sharedBeans.get(clazz);
            if (objectProvider != null) {
                return (ObjectProvider<T>) objectProvider;
            }
            objectProvider = SpringContextHolder.getObjectProvider((Class<Object>) clazz);
            if (objectProvider != null) {
                sharedBeans.put(clazz, objectProvider);
            }
            return (ObjectProvider<T>) objectProvider;
        }
    }
}
