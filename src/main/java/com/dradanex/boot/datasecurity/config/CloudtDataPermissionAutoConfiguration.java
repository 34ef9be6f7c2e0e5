package com.dradanex.boot.datasecurity.config;

import com.dradanex.boot.datasecurity.common.extension.DataSecurityCustomizer;
import com.dradanex.boot.datasecurity.dpr.beansearcher.BeanSearcherPermissionRuleService;
import com.dradanex.boot.datasecurity.dpr.beansearcher.BeanSearcherPermissionRuleServiceImpl;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleCacheService;
import com.dradanex.boot.datasecurity.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.boot.datasecurity.dpr.service.impl.RoleDataPermissionRuleCacheServiceImpl;
import com.dradanex.boot.datasecurity.dpr.service.impl.RoleDataPermissionRuleServiceImpl;
import com.dradanex.boot.datasecurity.support.DataSecurityUdcFilter;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.cloudt.system.provider.extend.SysBusinessObjectRpcService;
import com.dradanex.cloudt.system.service.RoleAppApiDataPermissionRpcService;

import java.util.Collections;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

/**
 * 数据权限自动配置：规则的缓存及匹配服务、Bean Searcher 权限参数、UDC过滤、默认的权限扩展
 * <p>
 * 规则来自管理端（cloudt-system）的 {@link RoleAppApiDataPermissionRpcService}、{@link SysBusinessObjectRpcService}，
 * 由应用提供其客户端Bean。
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(DataSecurityProperties.class)
@AutoConfigureAfter(value = TaskExecutionAutoConfiguration.class, name = {"com.dradanex.boot.redis.CloudtRedisAutoConfiguration",
        "com.dradanex.boot.tenant.client.CloudtTenantClientAutoConfiguration"})
public class CloudtDataPermissionAutoConfiguration {

    /**
     * 规则缓存：本地缓存、Redis，最后调用管理端
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean({RoleAppApiDataPermissionRpcService.class, SysBusinessObjectRpcService.class, RedisUtils.class})
    public RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheService(RedisUtils redisUtils,
                                                                                RoleAppApiDataPermissionRpcService roleAppApiDataPermissionRpcService,
                                                                                SysBusinessObjectRpcService businessObjectRpcService,
                                                                                @Qualifier(TaskExecutionAutoConfiguration.APPLICATION_TASK_EXECUTOR_BEAN_NAME)
                                                                                ObjectProvider<TaskExecutor> applicationTaskExecutor,
                                                                                ObjectProvider<TaskExecutor> taskExecutors) {
        TaskExecutor executor = applicationTaskExecutor.getIfAvailable(() -> taskExecutors.getIfUnique(SimpleAsyncTaskExecutor::new));
        return new RoleDataPermissionRuleCacheServiceImpl(redisUtils, roleAppApiDataPermissionRpcService, businessObjectRpcService, executor);
    }

    /**
     * 当前用户的规则，按菜单及操作、业务操作、业务对象匹配
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(RoleDataPermissionRuleCacheService.class)
    public RoleDataPermissionRuleService roleDataPermissionRuleService(RoleDataPermissionRuleCacheService roleDataPermissionRuleCacheService,
                                                                       DataSecurityProperties properties) {
        return new RoleDataPermissionRuleServiceImpl(roleDataPermissionRuleCacheService, properties);
    }

    /**
     * 默认的权限扩展：没有额外的拥有全部数据权限的角色
     */
    @Bean
    @ConditionalOnMissingBean
    public DataSecurityCustomizer dataSecurityCustomizer() {
        return Collections::emptySet;
    }

    /**
     * 按数据权限过滤UDC值
     */
    @Bean
    @ConditionalOnMissingBean
    public DataSecurityUdcFilter dataSecurityUdcFilter(DataSecurityProperties properties) {
        return new DataSecurityUdcFilter(properties);
    }

    /**
     * Bean Searcher 的租户及数据权限参数
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(name = "cn.zhxu.bs.util.MapBuilder")
    @ConditionalOnBean(TenantClientProvider.class)
    public BeanSearcherPermissionRuleService beanSearcherPermissionRuleService(TenantClientProvider tenantClientProvider) {
        return new BeanSearcherPermissionRuleServiceImpl(tenantClientProvider);
    }
}
