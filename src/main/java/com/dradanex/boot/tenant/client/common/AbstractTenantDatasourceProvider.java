/*
 * Holds, in static fields, the process-wide tenant database settings: default schema, default data
 * source, database type and isolation strategy. The startup listener fills them and other code
 * reads them. Each setter drops null input. The schema and database type setters keep the first
 * value set, while the data source and strategy setters overwrite it. The private constructor
 * means the class is never instantiated or extended from outside, so it is used only through its
 * static members.
 */
package com.dradanex.boot.tenant.client.common;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.StringUtils;

/**
 * 描述: 租户数据源处理器
 *
 */
public abstract class AbstractTenantDatasourceProvider {

    private final static Logger logger = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(AbstractTenantDatasourceProvider.class);

    /**
     * 默认租户schema
     */
    private static String defaultSchema;

    /**
     * 默认数据源
     */
    private static DataSource defaultDataSource;

    private static Database databaseType;

    /**
     * Starts as NONE, so code that reads it before the listener runs sees no isolation.
     */
    private static TenantIsolateStrategy isolateStrategy = TenantIsolateStrategy.NONE;

    private AbstractTenantDatasourceProvider() {
    }

    /**
     * 从当前系统检测租户
     *
     * @return 租户
     */
    public static SysTenantDTO detectedTenant() {
        // Delegates to TenantClient.getSessionTenant, so it yields null when tenancy is disabled
        // or the session is flagged to use the default tenant or no tenant.
        return TenantClient.getSessionTenant();
    }

    public static String getDefaultSchema() {
        return defaultSchema;
    }

    public static void setDefaultSchema(String defaultSchema) {
        // The first non-blank value wins; later calls are ignored even when they pass a different
        // schema, and blank input never clears it.
        if (StringUtils.hasText(AbstractTenantDatasourceProvider.defaultSchema)) return;
        if (!StringUtils.hasText(defaultSchema)) return;
        AbstractTenantDatasourceProvider.defaultSchema = defaultSchema;
    }

    public static DataSource getDefaultDataSource() {
        return defaultDataSource;
    }

    public static void setDefaultDataSource(DataSource defaultDataSource) {
        if (defaultDataSource == null) return;
        AbstractTenantDatasourceProvider.defaultDataSource = defaultDataSource;
    }

    public static Database getDatabaseType() {
        return databaseType;
    }

    public static void setDatabaseType(Database databaseType) {
        if (databaseType == null) return;
        // Write-once: after a type is recorded, later values are ignored.
        if (AbstractTenantDatasourceProvider.databaseType != null) return;
        AbstractTenantDatasourceProvider.databaseType = databaseType;
    }

    public static Database getDatabaseTypeByUrl(String url) {
        if (url == null) return null;
        int index = url.indexOf("://");
        if (index > 0) {
            String temp = url.substring(0, index);
            index = temp.lastIndexOf(":");
            if (index > 0) {
                temp = temp.substring(index + 1);
            }
            try {
                return Database.valueOf(temp.toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.error("解析数据库类型失败：{}", url);
                return null;
            }
        }
        return null;
    }

    public static void setIsolateStrategy(TenantIsolateStrategy isolateStrategy) {
        if (isolateStrategy == null) return;
        logger.debug("租户隔离策略：{}", isolateStrategy);
        AbstractTenantDatasourceProvider.isolateStrategy = isolateStrategy;
    }

    public static TenantIsolateStrategy getIsolateStrategy() {
        return isolateStrategy;
    }
}
