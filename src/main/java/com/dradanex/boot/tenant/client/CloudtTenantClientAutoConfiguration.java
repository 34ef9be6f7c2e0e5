/*
 * Registers the tenant client beans when tenancy is enabled, binding TenantClientProperties and
 * passing that one instance to the beans built here that take it. The constructor validates the
 * isolation settings before any bean method runs, so a schema-isolated setup without a default
 * schema stops startup. Tenant lookups flow from a TenantProviderService, possibly the empty
 * fallback, into DefaultTenantProvider, which in turn feeds the sync provider and schema
 * initializer, registered only for SCHEMA or DATABASE isolation. The two nested classes are always
 * imported but each takes effect only under its own RPC condition, adding Dubbo component scanning
 * or the OpenFeign database RPC provider.
 */
package com.dradanex.boot.tenant.client;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.condition.ConditionalOnRpc;
import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.flyway.common.FlywayBuilder;
import com.dradanex.boot.flyway.common.FlywayHelper;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.tenant.client.common.TenantDatabaseRpcProvider;
import com.dradanex.boot.tenant.client.support.TenantProviderService;
import com.dradanex.boot.tenant.client.support.config.DefaultTenantClientProvider;
import com.dradanex.boot.tenant.client.support.impl.ClientSyncTenantProvider;
import com.dradanex.boot.tenant.client.support.impl.DefaultTenantProvider;
import com.dradanex.boot.tenant.client.support.impl.TenantContextTransfer;
import com.dradanex.boot.tenant.client.support.impl.TenantDatabaseRpcProviderImpl;
import com.dradanex.boot.tenant.client.support.impl.TenantOrgContextTransfer;
import com.dradanex.boot.tenant.client.support.impl.TenantOrgRequestInterceptor;
import com.dradanex.boot.tenant.client.support.impl.TenantRequestInterceptor;
import com.dradanex.boot.tenant.client.support.impl.TenantSchemaInitializer;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;
import com.dradanex.cloudt.tenant.provider.TenantProvider;

import java.util.Collections;

import org.apache.dubbo.config.spring.context.annotation.DubboComponentScan;
import org.slf4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.task.TaskExecutor;

@ConditionalOnTenant
@EnableConfigurationProperties(TenantClientProperties.class)
@Import({CloudtTenantClientAutoConfiguration.OnDubbo.class, CloudtTenantClientAutoConfiguration.OnOpenFeign.class})
public class CloudtTenantClientAutoConfiguration {

    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantOrgRequestInterceptor.class);

    // Bound from configuration through @EnableConfigurationProperties and handed to the
    // interceptor, client provider, sync provider and schema initializer beans below.
    private final TenantClientProperties clientProperties;

    public CloudtTenantClientAutoConfiguration(TenantClientProperties clientProperties) {
        this.clientProperties = clientProperties;
        logger.info("启用租户，租户隔离方式：{}", clientProperties.getIsolateStrategy());
        // Only schema isolation needs a default schema; Assert.notBlank throws during
        // construction, so a blank value fails context startup rather than surfacing on later
        // requests.
        if (clientProperties.getIsolateStrategy() == TenantIsolateStrategy.SCHEMA) {
            logger.info("默认schema：{} ", clientProperties.getDefaultSchema());
            Assert.notBlank(clientProperties.getDefaultSchema(), "租户使用Schema隔离时默认schema不能为空");
        }
    }

    /**
     * 默认租户服务提供者，返回空租户集合
     */
    @Bean
    @ConditionalOnMissingBean
    public TenantProviderService tenantProviderService() {
        // Reached only when no other TenantProviderService bean exists; the warning signals that
        // tenant lookups will find nothing.
        logger.warn("未发现有效的租户服务提供者");
        // The lambda implements the service's single method and always answers success with an
        // empty list, so downstream providers see zero tenants rather than an error.
        return () -> ApiResult.ok(Collections.emptyList());
    }

    @Bean
    public TenantProvider defaultTenantProvider(TenantProviderService tenantProviderService, ObjectProvider<RedisUtils> redisUtilsObjectProvider, RedisWrapper redisWrapper) {
        // RedisUtils is optional and is passed as null when no such bean exists, while
        // RedisWrapper is a required dependency of this bean.
        return new DefaultTenantProvider(tenantProviderService, redisUtilsObjectProvider.getIfAvailable(), redisWrapper);
    }

    @Bean
    @ConditionalOnTenant(isolateStrategy = {TenantIsolateStrategy.SCHEMA, TenantIsolateStrategy.DATABASE})
    public ClientSyncTenantProvider clientSyncTenantProvider(TenantProvider tenantProvider, FlywayHelper flywayHelper,
                                                             FlywayBuilder flywayBuilder) {
        // Restricted to SCHEMA and DATABASE isolation; it combines the shared properties and
        // tenant provider with the Flyway helper and builder.
        return new ClientSyncTenantProvider(clientProperties, tenantProvider, flywayHelper, flywayBuilder);
    }

    @Bean
    @ConditionalOnTenant(isolateStrategy = {TenantIsolateStrategy.SCHEMA, TenantIsolateStrategy.DATABASE})
    public TenantSchemaInitializer tenantSchemaInitializer(ClientSyncTenantProvider clientSyncTenantProvider, TaskExecutor taskExecutor) {
        // Carries the same isolation condition as clientSyncTenantProvider because it takes that
        // bean as a parameter; under any other strategy the dependency would not exist.
        return new TenantSchemaInitializer(clientSyncTenantProvider, taskExecutor, clientProperties);
    }

    @Bean
    public TenantRequestInterceptor tenantRequestInterceptor() {
        return new TenantRequestInterceptor(clientProperties);
    }


    @Bean
    public TenantClientProvider tenantClientProvider() {
        return new DefaultTenantClientProvider(clientProperties);
    }

    @Bean
    public TenantContextTransfer tenantContextTransfer(com.dradanex.boot.provider.TenantClientProvider tenantClientProvider) {
        return new TenantContextTransfer(tenantClientProvider);
    }

    @Bean
    public TenantOrgContextTransfer tenantOrgContextTransfer() {
        return new TenantOrgContextTransfer();
    }

    // Listed in @Import on the outer class, but only applied when the Dubbo RPC condition holds,
    // in which case it adds Dubbo component scanning of the given package.
    @ConditionalOnRpc(requiredDubbo = true)
    @DubboComponentScan(basePackages = "com.elitesland.cloudt.tenant.rpc.consumer")
    static class OnDubbo {

        public OnDubbo() {
            logger.debug("租户客户端已启用dubbo远程调用");
        }

    }

    @ConditionalOnRpc(requiredOpenFeign = true)
    static class OnOpenFeign {

        public OnOpenFeign() {
            logger.debug("租户客户端已启用OpenFeign远程调用");
        }

        /**
         * Registered only inside OnOpenFeign, so the database RPC provider exists only when
         * OpenFeign RPC is required.
         */
        @Bean
        public TenantDatabaseRpcProviderImpl tenantDatabaseRpcProvider() {
            return new TenantDatabaseRpcProviderImpl();
        }
    }
}
