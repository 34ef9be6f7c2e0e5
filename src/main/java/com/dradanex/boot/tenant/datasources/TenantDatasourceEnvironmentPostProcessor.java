package com.dradanex.boot.tenant.datasources;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * dynamic-datasource在类路径中时会以其路由数据源作为主数据源：
 * 未显式配置{@code spring.datasource.dynamic.enabled}时，仅在开启租户数据源时启用它，否则使用spring.datasource的数据源
 */
public class TenantDatasourceEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final String DYNAMIC_ENABLED = "spring.datasource.dynamic.enabled";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        boolean tenantDataSource = environment.getProperty(SpringDatasourceDynamicTenantProperties.CONFIG_PREFIX + ".tenant-data-source-switch",
                Boolean.class, false);
        environment.getPropertySources().addLast(new MapPropertySource("cloudtTenantDatasource", Map.of(DYNAMIC_ENABLED, tenantDataSource)));
    }
}
