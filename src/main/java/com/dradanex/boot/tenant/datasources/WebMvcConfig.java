/*
 * Registers WebInterceptor with Spring MVC only when the tenant data source switch is on. The
 * interceptor is limited to the configured include path patterns minus the exclude patterns. It
 * receives the same properties object and data source, so its data source names use the
 * properties' app name.
 */
package com.dradanex.boot.tenant.datasources;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 配置多租户数据源切换拦截器。
 */
public class WebMvcConfig implements WebMvcConfigurer {
    private static final Logger log = LoggerFactory.getLogger(WebMvcConfig.class);
    private final DataSource dataSource; // 数据源
    private final SpringDatasourceDynamicTenantProperties datasourceProperties; // 多数据源的配置信息
    @Value("${spring.application.name}")
    private final String appName = null; // 获取服务名称

    public WebMvcConfig(DataSource dataSource, SpringDatasourceDynamicTenantProperties datasourceProperties) {
        this.dataSource = dataSource;
        this.datasourceProperties = datasourceProperties;
    }

    /**
     * 添加拦截器，根据配置决定是否启用多租户多数据源切换拦截器。
     *
     * @param registry 拦截器注册器，用于注册拦截器及其路径匹配规则。
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // With the switch off, no interceptor is added and requests run on the default data
        // source.
        if (datasourceProperties.isTenantDataSourceSwitch()) {
            // Spring gives exclude patterns priority, so a path matching both lists is not
            // intercepted.
            registry.addInterceptor(new WebInterceptor(datasourceProperties, dataSource))
                    .addPathPatterns(datasourceProperties.getIncludePatterns())
                    .excludePathPatterns(datasourceProperties.getExcludePatterns());
            log.info("注册租户多数据源切换拦截器完成：{}", datasourceProperties);
        } else {
            log.info("注册租户多数据源切换拦截器跳过：未开启多租户多数据源配置");
        }
    }
}
