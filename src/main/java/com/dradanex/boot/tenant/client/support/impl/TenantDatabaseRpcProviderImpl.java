/*
 * Exposes tenant schema creation and removal both as a Dubbo service and as a JSON HTTP endpoint
 * under /rpc/tenant/client/db. Both operations first check whether tenancy is enabled and whether
 * the isolate strategy is NONE or FIELD; in either case they return success without touching the
 * database. Creation hands a Flyway instance for the tenant schema, derived from the default
 * schema, to flywayHelper for migration. Dropping prefixes the name with the default schema, finds
 * its real spelling in JDBC metadata, and runs dialect-specific drop SQL through the shared
 * JdbcTemplate.
 */
package com.dradanex.boot.tenant.client.support.impl;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.flyway.common.FlywayBuilder;
import com.dradanex.boot.flyway.common.FlywayHelper;
import com.dradanex.boot.tenant.client.TenantClientProperties;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.boot.tenant.client.common.TenantClient;
import com.dradanex.boot.tenant.client.common.TenantDatabaseRpcProvider;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.context.util.database.SqlUtil;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * 租户数据库RPC提供者实现
 *
 */
@DubboService
@ResponseBody
@RequestMapping(value = "/rpc/tenant/client/db", produces = "application/json")
public class TenantDatabaseRpcProviderImpl implements TenantDatabaseRpcProvider {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT.getLogger(TenantDatabaseRpcProviderImpl.class);
    @Autowired(required = false)
    private FlywayBuilder flywayBuilder;
    @Autowired(required = false)
    private FlywayHelper flywayHelper;
    @Autowired(required = false)
    private TenantClientProperties tenantClientProperties;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public ApiResult<Boolean> schemaCreate(String schema) {
        if (!TenantClient.enabledTenant()) {
            logger.warn("未启用租户功能");
            return ApiResult.ok(true, "未启用租户功能");
        }
        // With NONE or FIELD there is no separate schema to create, so the call reports ok(true)
        // with an explanatory message rather than failing.
        if (tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.NONE ||
                tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.FIELD) {
            logger.warn("当前策略{}无需创建schema", tenantClientProperties.getIsolateStrategy());
            return ApiResult.ok(true, "当前隔离策略无需创建");
        }

        logger.info("创建新租户schema：{}", schema);
        try {
            // The Flyway instance is built lazily inside the supplier that flywayHelper invokes;
            // any exception from building or migrating becomes a failed ApiResult carrying the
            // exception message.
            flywayHelper.migrate(() -> flywayBuilder.createFlywayForTenant(AbstractTenantDatasourceProvider.getDefaultSchema(), schema));
        } catch (Exception e) {
            logger.error("创建租户schema异常：", e);
            return ApiResult.fail(e.getMessage());
        }
        logger.info("创建新租户schema：【{}】成功！", schema);
        return ApiResult.ok(true);
    }

    @Override
    public ApiResult<Boolean> schemaDrop(String schema) {
        if (!TenantClient.enabledTenant()) {
            logger.warn("未启用租户功能");
            return ApiResult.ok(true, "未启用租户功能");
        }

        if (tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.NONE ||
                tenantClientProperties.getIsolateStrategy() == TenantIsolateStrategy.FIELD) {
            logger.warn("当前策略{}无需删除", tenantClientProperties.getIsolateStrategy());
            return ApiResult.ok(true, "当前隔离策略无需删除");
        }

        logger.info("删除租户schema：{}", schema);
        // The database type selects the dialect of the drop statement, so an unknown type fails
        // before any lookup.
        Database database = AbstractTenantDatasourceProvider.getDatabaseType();
        if (database == null) {
            return ApiResult.fail("未知数据库类型");
        }

        // The result is false only if the lookup or the drop threw; a schema that does not exist
        // still yields true.
        boolean result = dropSchema(database, normalizeSchemaName(schema));
        return ApiResult.ok(result);
    }

    /**
     * Builds the physical name from the default schema: default "crm" and schema "t1" give
     * "crm_t1"; a null, empty or whitespace default gives "t1" unchanged.
     */
    private String normalizeSchemaName(String schema) {
        String prefix = AbstractTenantDatasourceProvider.getDefaultSchema();
        prefix = CharSequenceUtil.isBlank(prefix) ? "" : prefix + "_";
        return prefix + schema;
    }

    /**
     * Treats an absent schema as already dropped and returns true, and also returns true after the
     * update whatever row count it reports; any exception is logged and turned into false rather
     * than rethrown.
     */
    private boolean dropSchema(Database database, String schema) {
        try {
            // The name as stored in metadata is used in the SQL, so a case-insensitive match still
            // drops the schema under its exact spelling.
            String existingSchema = findExistingSchema(schema);
            if (existingSchema == null) {
                logger.info("删除schema失败，schema 【{}】不存在", schema);
                return true;
            }
            String sql = SqlUtil.generateDropSchemaSql(database, existingSchema);
            int result = jdbcTemplate.update(sql);
            logger.info("删除schema【{}】结果：{}", schema, result);
            return true;
        } catch (Exception e) {
            logger.error("删除schema失败：", e);
        }
        return false;
    }

    private String findExistingSchema(String schema) {
        // ConnectionCallback borrows one connection from the JdbcTemplate's DataSource for both
        // metadata scans and releases it afterwards.
        return jdbcTemplate.execute((ConnectionCallback<String>) con -> {
            DatabaseMetaData metaData = con.getMetaData();
            try (ResultSet rs = metaData.getSchemas()) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_SCHEM");
                    if (schema.equalsIgnoreCase(name)) {
                        return name;
                    }
                }
            }
            // Catalogs are scanned second because some databases, such as MySQL, report databases
            // as catalogs rather than schemas; a schema match takes precedence.
            try (ResultSet rs = metaData.getCatalogs()) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_CAT");
                    if (schema.equalsIgnoreCase(name)) {
                        return name;
                    }
                }
            }
            // Null tells dropSchema that neither scan matched, ignoring case.
            return null;
        });
    }
}
