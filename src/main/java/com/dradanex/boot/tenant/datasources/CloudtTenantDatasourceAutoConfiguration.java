package com.dradanex.boot.tenant.datasources;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.creator.DefaultDataSourceCreator;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * 租户数据源：开启{@code spring.datasource.dynamic.tenant.tenant-data-source-switch}时，
 * 启动时创建各租户的数据源（{@link StartupRunner}），请求时切换到用户租户的数据源（{@link WebMvcConfig}）
 */
@ConditionalOnClass(DynamicRoutingDataSource.class)
@ConditionalOnProperty(prefix = SpringDatasourceDynamicTenantProperties.CONFIG_PREFIX, name = "tenant-data-source-switch", havingValue = "true")
@ConditionalOnBean(DefaultDataSourceCreator.class)
@AutoConfigureAfter(name = "com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceAutoConfiguration")
@EnableConfigurationProperties(SpringDatasourceDynamicTenantProperties.class)
public class CloudtTenantDatasourceAutoConfiguration {

    public CloudtTenantDatasourceAutoConfiguration(SpringDatasourceDynamicTenantProperties properties, Environment environment) {
        if (!StringUtils.hasText(properties.getAppName())) {
            properties.setAppName(environment.getProperty("spring.application.name"));
        }
    }

    @Bean
    public StartupRunner tenantDatasourceStartupRunner(DefaultDataSourceCreator dataSourceCreator, DataSource dataSource,
                                                       SpringDatasourceDynamicTenantProperties properties) {
        return new StartupRunner(dataSourceCreator, dataSource, properties);
    }

    @Bean
    public WebMvcConfig tenantDatasourceWebMvcConfig(DataSource dataSource, SpringDatasourceDynamicTenantProperties properties) {
        return new WebMvcConfig(dataSource, properties);
    }
}
