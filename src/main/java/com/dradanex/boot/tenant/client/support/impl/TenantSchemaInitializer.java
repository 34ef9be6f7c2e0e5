/*
 * Runs after Spring Boot startup as a CommandLineRunner and hands synchronisation of tenant table
 * structures to a TaskExecutor, so startup does not wait for it. The background task stops early
 * when the isolate strategy is NONE or FIELD; otherwise it calls clientSyncTenantProvider.sync
 * once, logging before and after.
 */
package com.dradanex.boot.tenant.client.support.impl;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import org.slf4j.Logger;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.task.TaskExecutor;

/**
 * 租户Schema初始化
 *
 */
public class TenantSchemaInitializer implements CommandLineRunner {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantSchemaInitializer.class);
    private final ClientSyncTenantProvider clientSyncTenantProvider;
    private final TaskExecutor taskExecutor;
    private final TenantClientProperties tenantClientProperties;

    public TenantSchemaInitializer(ClientSyncTenantProvider clientSyncTenantProvider,
                                   TaskExecutor taskExecutor,
                                   TenantClientProperties tenantClientProperties) {
        this.clientSyncTenantProvider = clientSyncTenantProvider;
        this.taskExecutor = taskExecutor;
        this.tenantClientProperties = tenantClientProperties;
    }

    @Override
    public void run(String... args) throws Exception {
        // 异步同步租户表结构
        taskExecutor.execute(this::syncClientInfo);
    }

    private void syncClientInfo() {
        // NONE means tenant data is not separated, so there are no tenant structures to sync.
        if (tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.NONE) {
            logger.info("未启用租户数据分离");
            return;
        }

        // FIELD isolation keeps tenants in shared tables distinguished by a column, so no
        // per-tenant structure needs syncing.
        if (tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.FIELD) {
            logger.info("基于字段隔离，无需同步租户表结构");
            return;
        }

        logger.info("开始同步客户端租户数据表结构...");
        // This runs on the executor thread, so an exception here cannot reach run or abort
        // application startup.
        clientSyncTenantProvider.sync();
        logger.info("同步客户端租户数据表结构结束！");
    }
}
