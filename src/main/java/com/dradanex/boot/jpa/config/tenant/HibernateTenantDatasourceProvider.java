/*
 * Supplies Hibernate with JDBC connections for multi-tenant sessions. Every tenant shares the one
 * default data source, and tenants are kept apart by switching schema. getConnection borrows a
 * connection through the parent class, resolves the tenant's schema and runs the database-specific
 * switch statement from SqlUtil before returning it. The default tenant id, or no detected tenant,
 * maps to the default schema.
 */
package com.dradanex.boot.jpa.config.tenant;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.cloudt.context.util.database.SqlUtil;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.slf4j.Logger;
import org.springframework.orm.jpa.vendor.Database;

public class HibernateTenantDatasourceProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {
    private static final Logger logger = CloudtBootLoggerFactory.REPO_JPA.getLogger(HibernateTenantDatasourceProvider.class);

    private static final long serialVersionUID = -3009600657851822507L;

    @Override
    public Connection getConnection(String tenantIdentifier) throws SQLException {
        Connection connection = super.getConnection(tenantIdentifier);

        String schema = getTenantSchema(tenantIdentifier);
        Database database = AbstractTenantDatasourceProvider.getDatabaseType();
        logger.debug("use schema '{}' for tenant '{}'", schema, tenantIdentifier);

        String command = SqlUtil.generateSwitchSchemaSql(database, schema);
        try (Statement statement = connection.createStatement()) {
            statement.execute(command);
        } catch (SQLException | RuntimeException e) {
            // If the schema switch fails, the borrowed connection is closed so it is not leaked. A
            // close error is attached as suppressed, and the original exception is rethrown.
            try {
                connection.close();
            } catch (SQLException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        return connection;
    }

    @Override
    protected DataSource selectAnyDataSource() {
        return AbstractTenantDatasourceProvider.getDefaultDataSource();
    }

    @Override
    protected DataSource selectDataSource(String tenantIdentifier) {
        // The tenant identifier is ignored here because separation happens only through the schema
        // set in getConnection.
        return AbstractTenantDatasourceProvider.getDefaultDataSource();
    }

    private String getTenantSchema(String tenantIdentifier) {
        if (TenantConstant.DEFAULT_TENANT_ID.toString().equals(tenantIdentifier)) {
            return AbstractTenantDatasourceProvider.getDefaultSchema();
        }

        // The schema name comes from the tenant detected in the current context, not from
        // tenantIdentifier, which is only compared with the default id.
        SysTenantDTO tenant = AbstractTenantDatasourceProvider.detectedTenant();
        if (tenant == null) {
            return AbstractTenantDatasourceProvider.getDefaultSchema();
        }

        // For example, a default schema "main" and a tenant schema "t1" give "main_t1"; a blank
        // default schema gives just "t1".
        String prefix = CharSequenceUtil.isBlank(AbstractTenantDatasourceProvider.getDefaultSchema()) ? "" : AbstractTenantDatasourceProvider.getDefaultSchema() + "_";
        return prefix + tenant.getSchemaName();
    }
}
