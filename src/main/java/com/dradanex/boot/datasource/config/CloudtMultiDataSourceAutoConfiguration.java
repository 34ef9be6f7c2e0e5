package com.dradanex.boot.datasource.config;

import com.dradanex.boot.datasource.config.support.CloudtMultiDataSourceSwitcher;
import com.dradanex.boot.datasource.config.support.MultiDataSource;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 多数据源：配置了默认数据源名称（elitesland.datasource.default-datasource）时，
 * 程序的数据源为按{@code elitesland.datasource.multi.*}构建的{@link MultiDataSource}，
 * 由{@link CloudtMultiDataSourceSwitcher}切换到指定的数据源执行
 */
@ConditionalOnProperty(prefix = CloudtMultiDataSourceProperties.CONFIG_PREFIX, name = "default-datasource")
@AutoConfigureBefore(value = DataSourceAutoConfiguration.class,
        name = "com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceAutoConfiguration")
@EnableConfigurationProperties(CloudtMultiDataSourceProperties.class)
public class CloudtMultiDataSourceAutoConfiguration {

    @Bean
    @Primary
    public MultiDataSource dataSource(CloudtMultiDataSourceProperties properties) {
        return new MultiDataSource(properties);
    }

    @Bean
    public CloudtMultiDataSourceSwitcher cloudtMultiDataSourceSwitcher(PlatformTransactionManager transactionManager) {
        return new CloudtMultiDataSourceSwitcher(transactionManager);
    }
}
