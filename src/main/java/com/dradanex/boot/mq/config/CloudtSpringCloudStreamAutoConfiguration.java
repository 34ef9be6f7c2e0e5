/*
 * Active only when Spring Cloud Stream's channels endpoint class is on the classpath. It registers
 * a bean post-processor that puts the tenant-aware interceptors at the front of stream channels,
 * and it replaces the errorChannel bean. After each DirectWithAttributesChannel bean is
 * initialised, its type attribute decides which interceptor it gets. Input channels get the
 * consuming interceptor, which also receives the application name for trace ids. Output channels
 * get the sending interceptor.
 */
package com.dradanex.boot.mq.config;

import com.dradanex.boot.mq.config.support.CustomPublishSubscribeErrorChannel;
import com.dradanex.boot.provider.TenantClientProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.stream.config.ChannelsEndpointAutoConfiguration;
import org.springframework.cloud.stream.messaging.DirectWithAttributesChannel;
import org.springframework.context.annotation.Bean;

/**
 * 针对于Spring Cloud Stream的自动配置
 *
 */
@ConditionalOnClass(ChannelsEndpointAutoConfiguration.class)
public class CloudtSpringCloudStreamAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CloudtSpringCloudStreamAutoConfiguration.class);

    /**
     * The application name falls back to unknown when spring.application.name is unset, and it is
     * passed to each input interceptor for trace logging.
     */
    @Bean
    public BeanPostProcessor springCloudStreamChannelInterceptorTenant(
            @Value("${spring.application.name:#{'unknown'}}") String applicationName,
            TenantClientProvider tenantClientProvider) {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // Beans of any other type are returned unchanged.
                if (bean instanceof DirectWithAttributesChannel) {
                    DirectWithAttributesChannel channel = (DirectWithAttributesChannel) bean;
                    String type = (String) channel.getAttribute("type");
                    if ("input".equals(type)) {
                        // Index 0 puts the interceptor ahead of those already registered, so trace
                        // and tenant setup happen before they run.
                        channel.addInterceptor(0, new CloudtMessagingInputInterceptor(applicationName, tenantClientProvider));
                    } else if ("output".equals(type)){
                        channel.addInterceptor(0, new CloudtMessagingOutputInterceptor(tenantClientProvider));
                    } else {
                        // A channel whose type is neither input nor output is only logged and gets
                        // no tenant interceptor.
                        log.error("未知MessageChannel类型：{}，{}", beanName, type);
                    }
                }
                return BeanPostProcessor.super.postProcessAfterInitialization(bean, beanName);
            }
        };
    }

    /**
     * 将异常处理通道的类型设置为PublishSubscribe，允许多个异常消费者
     * 默认异常消息处理通道类型为Subscribable，最多只能有一个消费者
     */
    @Bean("errorChannel")
    public CustomPublishSubscribeErrorChannel customErrorChannel() {
        return new CustomPublishSubscribeErrorChannel();
    }
}
