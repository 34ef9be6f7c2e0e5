/*
 * Reads tenant settings from the Spring Environment once the application context is initialised
 * and stores them in the static holder AbstractTenantDatasourceProvider, which the rest of the
 * tenant client reads. onApplicationEvent first parses and records the isolation strategy. For a
 * null, NONE or FIELD strategy it stops there. For any other strategy it builds the default Hikari
 * data source, records the default schema and then derives the database type from that data
 * source. As a bean, the class also checks in afterPropertiesSet that a schema and a data source
 * were recorded, so bean creation fails if they were not.
 */
package com.dradanex.boot.tenant.client;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.tenant.client.common.AbstractTenantDatasourceProvider;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;
import com.dradanex.cloudt.context.util.database.DatasourceLoadUtil;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@ConditionalOnTenant(isolateStrategy = TenantIsolateStrategy.SCHEMA)
class CloudtTenantDataSourceListener implements SmartApplicationListener, InitializingBean {
    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationContextInitializedEvent) {
            Environment env = ((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment();
            // The parsed strategy reaches the holder before the early return, so NONE and FIELD
            // are still recorded; a null parse result leaves the holder at its NONE default.
            TenantIsolateStrategy strategy = loadingDatabaseSeparate(env);
            if (strategy == null
                    || strategy == TenantIsolateStrategy.NONE
                    || strategy == TenantIsolateStrategy.FIELD) {
                return;
            }
            // The data source is loaded before the database type because loadingDatabase reads the
            // JDBC URL from it.
            DataSource dataSource = loadingDataSource(env);
            loadingDefaultSchema(env);
            loadingDatabase(env, dataSource);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both assertions read static state; they pass only when a non-blank schema and a non-null
        // data source were already stored through the holder's setters, as onApplicationEvent
        // does.
        Assert.hasText(AbstractTenantDatasourceProvider.getDefaultSchema(), "默认租户schema为空");
        Assert.notNull(AbstractTenantDatasourceProvider.getDefaultDataSource(), "默认数据源为空");
    }

    private TenantIsolateStrategy loadingDatabaseSeparate(Environment env) {
        String strategy = env.getProperty("elitesland.tenant.client.isolate-strategy");
        TenantIsolateStrategy isolateStrategy = TenantIsolateStrategy.parse(strategy);
        AbstractTenantDatasourceProvider.setIsolateStrategy(isolateStrategy);
        return isolateStrategy;
    }

    private Database loadingDatabase(Environment env, DataSource dataSource) {
        Database database = null;
        if (dataSource instanceof HikariDataSource) {
            database = AbstractTenantDatasourceProvider.getDatabaseTypeByUrl(((HikariDataSource) dataSource).getJdbcUrl());
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        String dbTypeStr = env.getProperty("spring.jpa.database");
        if (StringUtils.hasText(dbTypeStr)) {
            try {
                database = Database.valueOf(dbTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (database != null) {
                AbstractTenantDatasourceProvider.setDatabaseType(database);
                return database;
            }
        }
        return null;
    }

    /**
     * A blank or missing property leaves the holder unchanged, and the holder also ignores the
     * value if a schema was already set.
     */
    private String loadingDefaultSchema(Environment env) {
        String schema = env.getProperty("elitesland.tenant.client.default-schema");
        if (StringUtils.hasText(schema)) {
            AbstractTenantDatasourceProvider.setDefaultSchema(schema);
        }
        return schema;
    }

    /**
     * The holder ignores a null data source, so an empty load keeps whatever value it held before.
     */
    private DataSource loadingDataSource(Environment env) {
        DataSource dataSource = DatasourceLoadUtil.loadForHikari(env);
        AbstractTenantDatasourceProvider.setDefaultDataSource(dataSource);
        return dataSource;
    }
}
