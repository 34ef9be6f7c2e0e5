package com.dradanex.boot.xxljob.config;

import com.dradanex.boot.xxljob.config.interceptor.XxlJobContextInterceptor;
import com.xxl.job.core.CloudtJobInterceptor;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * XXL-Job执行器配置：随应用启动执行器，任务执行时设置任务参数上下文及日志跟踪号
 */
@ConditionalOnClass(XxlJobSpringExecutor.class)
@ConditionalOnProperty(prefix = XxlJobProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true")
@EnableConfigurationProperties(XxlJobProperties.class)
public class CloudtXxlJobAutoConfiguration {

    @Bean
    public XxlJobContextInterceptor xxlJobContextInterceptor() {
        return new XxlJobContextInterceptor();
    }

    @Bean
    public CloudtJobInterceptor xxlJobTrace() {
        return new JobTrace("xxljob_");
    }

    @Bean
    @ConditionalOnMissingBean(XxlJobSpringExecutor.class)
    public XxlJobSpringExecutor xxlJobSpringExecutor(XxlJobProperties properties, Environment environment,
                                                     ObjectProvider<CloudtJobInterceptor> interceptors) {
        XxlJobSpringExecutor executor = new CloudtXxlJobSpringExecutor(interceptors.orderedStream().collect(Collectors.toList()));
        executor.setAdminAddresses(properties.getAdminAddresses());
        executor.setAccessToken(properties.getAccessToken());
        executor.setAppname(StringUtils.hasText(properties.getAppName()) ? properties.getAppName()
                : environment.getProperty("spring.application.name"));
        executor.setAddress(properties.getAddress());
        executor.setIp(properties.getIp());
        executor.setPort(properties.getPort());
        executor.setLogPath(properties.getLogPath());
        executor.setLogRetentionDays(properties.getLogRetentionDays());
        return executor;
    }
}
