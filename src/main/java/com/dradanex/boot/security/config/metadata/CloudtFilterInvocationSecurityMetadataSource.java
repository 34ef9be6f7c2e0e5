package com.dradanex.boot.security.config.metadata;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.auth.client.common.InterceptUri;
import com.dradanex.boot.auth.client.config.AuthorizationProperties;
import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.security.common.InnerRole;
import com.dradanex.boot.security.common.support.PermissionMetadataProvider;
import com.dradanex.boot.security.config.CustomSecurityProperties;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.provider.dto.SysApiPermissionMetadataDTO;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.servlet.util.matcher.MvcRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerMappingIntrospector;

/**
 * 提供接口的权限配置信息，权限元数据由 PermissionMetadataProvider 提供
 */
public class CloudtFilterInvocationSecurityMetadataSource implements FilterInvocationSecurityMetadataSource {
    private static final Logger logger = CloudtBootLoggerFactory.SECURITY.getLogger(CloudtFilterInvocationSecurityMetadataSource.class);

    private final AuthorizationProperties authorizationProperties;

    private final CustomSecurityProperties securityProperties;

    private final PermissionMetadataProvider permissionMetadataProvider;

    private final List<RequestMatcher> allowInner = new ArrayList<>(16);
    private final List<RequestMatcher> rejectInner = new ArrayList<>(16);

    /**
     * 未传入时使用默认构建的实例
     */
    private HandlerMappingIntrospector handlerMappingIntrospector = new HandlerMappingIntrospector();

    /**
     * 按租户、请求方法和URI缓存的权限配置
     */
    private final Cache<String, Collection<ConfigAttribute>> requestPermissionCache;

    /**
     * 以租户编码作为key缓存权限元数据
     */
    private final Cache<String, List<SysApiPermissionMetadataDTO>> tenantPermissionRoleCache;


    public CloudtFilterInvocationSecurityMetadataSource(AuthorizationProperties authorizationProperties, CustomSecurityProperties securityProperties, PermissionMetadataProvider permissionMetadataProvider, HandlerMappingIntrospector handlerMappingIntrospector) {
        this.authorizationProperties = authorizationProperties;
        this.securityProperties = securityProperties;
        this.permissionMetadataProvider = permissionMetadataProvider;
        if (handlerMappingIntrospector != null) {
            this.handlerMappingIntrospector = handlerMappingIntrospector;
        }
        this.requestPermissionCache = Caffeine.newBuilder()
                .maximumSize(500)
                .expireAfterWrite(securityProperties.getLocalCachedTime())
                .build();
        this.tenantPermissionRoleCache = Caffeine.newBuilder()
                .maximumSize(100)
                .expireAfterWrite(securityProperties.getLocalCachedTime())
                .build();

        this.init();
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
        final HttpServletRequest request = ((FilterInvocation) object).getRequest();
        if (this.ignore(request)) {
            return SecurityConfig.createList();
        }

        final GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        if (currentUser == null) {
            return this.decline();
        }

        if (currentUser.isSystemAdmin()) {
            return SecurityConfig.createList();
        }

        String cacheKey = this.generateCacheKey(currentUser) + ":" + request.getMethod() + ":" + request.getRequestURI();
        Collection<ConfigAttribute> configAttributes = requestPermissionCache.getIfPresent(cacheKey);
        if (configAttributes == null) {
            configAttributes = this.queryAttribute(currentUser, request);
            this.requestPermissionCache.put(cacheKey, configAttributes);
        }

        if (configAttributes.isEmpty() && !securityProperties.isAllowOnNoMetadata()) {
            if (logger.isDebugEnabled()) {
                logger.debug("接口未配置权限：{}", request.getRequestURI());
            }
            configAttributes = this.decline();
        }

        return configAttributes;
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return FilterInvocation.class.isAssignableFrom(clazz);
    }

    public void setHandlerMappingIntrospector(HandlerMappingIntrospector handlerMappingIntrospector) {
        if (handlerMappingIntrospector == null) {
            return;
        }

        this.handlerMappingIntrospector = handlerMappingIntrospector;

    }

    public void init() {
        // 内置的白名单与黑名单接口
        Set<String> allowUris = InterceptUri.getAllowUri();
        if (!allowUris.isEmpty()) {
            for (String uri : allowUris) {
                this.allowInner.add(this.buildRequestMatcher(uri, null));
            }
        }

        Set<String> rejectUris = InterceptUri.getRejectUri();
        if (!rejectUris.isEmpty()) {
            for (String uri : rejectUris) {
                this.rejectInner.add(this.buildRequestMatcher(uri, null));
            }
        }
    }

    /**
     * 判断是否忽略接口权限校验
     * 允许匿名访问时：内置rejectList > 用户配置rejectList，均未匹配则忽略校验；
     * 否则：内置allowList > 用户配置allowList，匹配则忽略校验.
     *
     * @param request 请求
     * @return true | false
     */
    protected boolean ignore(HttpServletRequest request) {
        if (!securityProperties.getPermissionEnabled()) {
            logger.debug("接口权限校验已禁用");
            return true;
        }

        if (Boolean.TRUE.equals(authorizationProperties.getAnonymousEnabled())) {
            // 在黑名单内则需要进行校验，不在黑名单内则忽略校验
            for (RequestMatcher requestMatcher : this.rejectInner) {
                if (requestMatcher.matches(request)) {
                    logger.debug("黑名单接口，需要接口权限校验");
                    return false;
                }
            }

            // 用户配置
            if (CollUtil.isNotEmpty(authorizationProperties.getRejectList())) {
                for (String uri : authorizationProperties.getRejectList()) {
                    RequestMatcher requestMatcher = buildRequestMatcher(uri, null);
                    if (requestMatcher.matches(request)) {
                        logger.debug("黑名单接口，需要接口权限校验");
                        return false;
                    }
                }
            }

            logger.debug("允许匿名访问，忽略接口权限校验");
            return true;
        }

        for (RequestMatcher requestMatcher : this.allowInner) {
            if (requestMatcher.matches(request)) {
                logger.debug("白名单接口，忽略接口权限校验");
                return true;
            }
        }

        if (CollUtil.isNotEmpty(authorizationProperties.getAllowList())) {
            for (String uri : authorizationProperties.getAllowList()) {
                RequestMatcher requestMatcher = buildRequestMatcher(uri, null);
                if (requestMatcher.matches(request)) {
                    logger.debug("白名单接口，忽略接口权限校验");
                    return true;
                }
            }
        }


        return false;
    }


    protected RequestMatcher buildRequestMatcher(@NotBlank String uri, String httpMethod) {
        if (authorizationProperties.getRequestMatcherType() == AuthorizationProperties.RequestMatcherType.MVC) {
            return new MvcRequestMatcher(this.handlerMappingIntrospector, uri);
        }

        return new AntPathRequestMatcher(uri, httpMethod);
    }

    /**
     * 获取过滤的应用编码
     *
     * @return 应用编码
     */
    protected Set<String> obtainFilterAppCodes() {
        /*
            1.filterAppCodes为空时，认为只关注当前应用的权限
            2.filterAppCodes不为空时，如果包含"*"，则认为关注所有应用的权限，否则按照filterAppCodes过滤
         */
        if (CollUtil.isEmpty(securityProperties.getFilterAppCodes())) {
            return Set.of(CloudtAppHolder.getAppCode());
        } else {
            return securityProperties.getFilterAppCodes().contains("*") ? Collections.emptySet() : securityProperties.getFilterAppCodes();
        }
    }

    /**
     * 获取当前请求 配置属性
     *
     * @param currentUser current_user
     * @param request     request
     * @return config attributes
     */
    protected Collection<ConfigAttribute> queryAttribute(GeneralUserDetails currentUser, HttpServletRequest request) {
        List<SysApiPermissionMetadataDTO> permissions = this.queryPermissionMetadata(currentUser);
        if (permissions.isEmpty()) {
            return Collections.emptyList();
        }

        return permissions.parallelStream().filter(t -> {
            if (!StringUtils.hasText(t.getUri())) {
                return false;
            }

            RequestMatcher matcher = buildRequestMatcher(t.getUri(), t.getMethod());
            return matcher.matches(request);
        }).flatMap(t -> {
            if (CollectionUtils.isEmpty(t.getRoleCodes())) {
                return Stream.of(authorizationProperties.getRolePrefix() + InnerRole.DENIED.getValue());
            }
            return t.getRoleCodes().stream().map(tt -> authorizationProperties.getRolePrefix() + tt);
        }).map(SecurityConfig::new).collect(Collectors.toSet());
    }

    private List<SysApiPermissionMetadataDTO> queryPermissionMetadata(GeneralUserDetails currentUser) {
        String cacheKey = this.generateCacheKey(currentUser);

        List<SysApiPermissionMetadataDTO> permissions = tenantPermissionRoleCache.getIfPresent(cacheKey);

        if (permissions != null) {
            return permissions;
        }

        Set<String> appCodes = this.obtainFilterAppCodes();
        permissions = this.permissionMetadataProvider.queryPermissionMetadata(currentUser, appCodes);
        if (permissions == null) {
            permissions = Collections.emptyList();
        }

        this.tenantPermissionRoleCache.put(cacheKey, permissions);
        return permissions;
    }

    private Collection<ConfigAttribute> decline() {
        // 返回拒绝访问的角色
        return SecurityConfig.createList(authorizationProperties.getRolePrefix() + InnerRole.DENIED.getValue());
    }

    /**
     * 生成缓存key
     */
    private String generateCacheKey(GeneralUserDetails currentUser) {
        String key = "default";
        if (currentUser != null && currentUser.getTenant() != null) {
            key = currentUser.getTenant().getTenantCode();
        }

        return key;
    }
}
