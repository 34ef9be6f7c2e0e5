/*
 * Brings the table structure of every schema-isolated tenant up to date on the client side by
 * reading all tenants from the tenant provider and running a Flyway migration per tenant schema,
 * built from the default schema and the tenant's schema name. sync is the entry point and wraps
 * executeSync in a retry loop driven by the configured retry count and interval. Tenants with
 * another or no isolation strategy are only logged.
 */
package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.flyway.common.FlywayBuilder;
import com.dradanex.boot.flyway.common.FlywayHelper;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.boot.tenant.client.common.TenantProvider;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * <p>
 * <b>租户schema客户端数据表结构信息同步</b>
 * </p>
 *
 */
public class ClientSyncTenantProvider {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(ClientSyncTenantProvider.class);
    private final TenantClientProperties clientProperties;
    private final TenantProvider tenantProvider;
    private final FlywayHelper flywayHelper;
    private final FlywayBuilder flywayBuilder;
    public ClientSyncTenantProvider(TenantClientProperties clientProperties
            , TenantProvider tenantProvider, FlywayHelper flywayHelper
            , FlywayBuilder flywayBuilder) {
        this.clientProperties = clientProperties;
        this.tenantProvider = tenantProvider;
        this.flywayHelper = flywayHelper;
        this.flywayBuilder = flywayBuilder;
    }

    /**
     * Returns true if the first attempt or a retry finishes without an exception, and false once
     * retries run out; failures are logged, never rethrown.
     */
    public boolean sync() {
        try {
            executeSync();
        } catch (Exception e) {

            logger.error("同步客户端租户数据表结构异常：", e);
            // Retries count from 1 and stop below the configured count, so a setting of 3 gives
            // retries 1 and 2, three attempts in all, and 0 or 1 gives no retry.
            int times = 1;
            // 次数不包括第一次
            while (times < clientProperties.getSyncDbRetryTimes()) {
                try {
                    // Only the whole seconds of the interval are used, so an interval under one
                    // second sleeps 0.
                    TimeUnit.SECONDS.sleep(clientProperties.getRetryInterval().getSeconds());
                    logger.info("重试同步客户端租户数据表结构第{}次...", times);
                    executeSync();

                    logger.info("重试同步客户端租户数据表结构第{}次成功！", times);
                    return true;
                } catch (Exception e1) {
                    logger.error("第" + times + "次同步客户端租户数据表结构异常：", e1);
                }
                times++;
            }
            return false;
        }
        return true;
    }

    private void executeSync() {
        Collection<SysTenantDTO> tenants = tenantProvider.getAllTenant().values();
        // An empty tenant map counts as success, so sync returns true.
        if (tenants.isEmpty()) {
            logger.warn("暂无租户信息");
            return;
        }
        for (SysTenantDTO tenant : tenants) {
            // Tenants migrate one by one; an exception from one tenant skips the rest, and a retry
            // runs the whole pass again.
            if (tenant.getIsolationStrategy() != null && tenant.getIsolationStrategy() == TenantIsolateStrategy.SCHEMA) {
                // 数据库迁移
                flywayHelper.migrate(() -> flywayBuilder.createFlywayForTenant(AbstractTenantDatasourceProvider.getDefaultSchema(), tenant.getSchemaName()));
            }else {
                logger.info("租户【{}, {}】未启用数据独立schema", tenant.getTenantName(), tenant.getId());
            }
        }
    }
}
