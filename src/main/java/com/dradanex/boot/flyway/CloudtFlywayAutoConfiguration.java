package com.dradanex.boot.flyway;

import com.dradanex.boot.flyway.common.FlywayBuilder;
import com.dradanex.boot.flyway.common.FlywayHelper;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 数据库版本管理：系统默认schema在启动时迁移，租户schema由租户模块按需迁移
 */
@ConditionalOnClass(Flyway.class)
@ConditionalOnBean(DataSource.class)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(FlywayCloudtProperties.class)
public class CloudtFlywayAutoConfiguration {

    @Bean
    public FlywayBuilder flywayBuilder(DataSource dataSource, FlywayCloudtProperties properties) {
        return new FlywayBuilder(dataSource, properties);
    }

    @Bean
    public FlywayHelper flywayHelper() {
        return new FlywayHelper();
    }

    @Bean
    public InitializingBean flywaySysMigration(FlywayCloudtProperties properties, FlywayBuilder flywayBuilder,
                                               FlywayHelper flywayHelper) {
        return () -> {
            if (properties.isEnabled()) {
                flywayHelper.migrate(flywayBuilder::createFlywayForSys);
            }
        };
    }
}
