package com.dradanex.boot.task.config;

import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.TenantDataIsolateProvider;
import com.dradanex.boot.task.delay.support.DelayTaskHandlerFactory;
import com.dradanex.boot.task.delay.support.redis.RedisDelayTaskListener;
import com.dradanex.boot.task.delay.support.redis.RedisDelayTaskSender;

import java.io.Serializable;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 任务配置：Redis延时任务；定时调度供延时任务监听及重试服务使用
 */
@EnableScheduling
@ConditionalOnClass(RedisTemplate.class)
@AutoConfigureAfter(name = {"com.dradanex.boot.redis.CloudtRedisAutoConfiguration",
        "com.dradanex.boot.tenant.client.support.config.CloudtTenantIsolateAutoConfiguration"})
@EnableConfigurationProperties(DelayTaskProperties.class)
public class CloudtTaskAutoConfiguration {

    @Bean
    @ConditionalOnBean({TenantClientProvider.class, TenantDataIsolateProvider.class})
    public RedisDelayTaskSender redisDelayTaskSender(RedisTemplate<Object, Object> redisTemplate, TenantClientProvider tenantClientProvider,
                                                     TenantDataIsolateProvider tenantDataIsolateProvider, DelayTaskProperties properties) {
        return new RedisDelayTaskSender(redisTemplate, tenantClientProvider, tenantDataIsolateProvider, properties.getTaskGroup());
    }

    @Bean
    @ConditionalOnBean({TenantClientProvider.class, TenantDataIsolateProvider.class})
    public RedisDelayTaskListener<Serializable> redisDelayTaskListener(RedisTemplate<Object, Object> redisTemplate,
                                                                       TenantClientProvider tenantClientProvider,
                                                                       TenantDataIsolateProvider tenantDataIsolateProvider,
                                                                       DelayTaskProperties properties) {
        return new RedisDelayTaskListener<>(redisTemplate, tenantDataIsolateProvider, tenantClientProvider,
                properties.getTaskGroup(), properties.getInterval());
    }

    @Bean
    public DelayTaskHandlerFactory delayTaskHandlerFactory() {
        return new DelayTaskHandlerFactory();
    }
}
