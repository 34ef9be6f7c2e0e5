package com.dradanex.boot.threadpool.config;

import com.dradanex.boot.threadpool.support.ThreadPoolEndpoint;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 线程池配置
 */
@EnableConfigurationProperties(ThreadPoolProperties.class)
public class CloudtThreadPoolAutoConfiguration {

    @Bean
    @ConditionalOnAvailableEndpoint
    public ThreadPoolEndpoint threadPoolEndpoint() {
        return new ThreadPoolEndpoint();
    }
}
