/*
 * Takes effect when the RocketMQ starter and the Spring Cloud Alibaba binder auto-configurations
 * are both on the classpath, and is ordered before them. It supplies its own RocketMQTemplate
 * built from CloudtMqProperties, given the context's DefaultMQProducer and the
 * rocketMQMessageObjectMapper bean. The template's destroy method is called when the context shuts
 * down.
 */
package com.dradanex.boot.mq.config;

import com.alibaba.cloud.stream.binder.rocketmq.config.RocketMQComponent4BinderAutoConfiguration;
import com.dradanex.boot.mq.config.support.CloudtRocketMQTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.spring.autoconfigure.RocketMQAutoConfiguration;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

/**
 * 阿里 RocketMQ 自定义配置
 */
@ConditionalOnClass({RocketMQAutoConfiguration.class, RocketMQComponent4BinderAutoConfiguration.class })
@AutoConfigureBefore({RocketMQAutoConfiguration.class, RocketMQComponent4BinderAutoConfiguration.class })
public class CloudtRocketMqAutoConfiguration {

    private final CloudtMqProperties properties;

    public CloudtRocketMqAutoConfiguration(CloudtMqProperties properties) {
        this.properties = properties;
    }

    @Bean(destroyMethod = "destroy")
    public RocketMQTemplate customRocketMQTemplate(DefaultMQProducer mqProducer, ObjectMapper rocketMQMessageObjectMapper) {
        // The properties go to the constructor, while the producer and the mapper are set
        // afterwards, before the template is handed to the context.
        CloudtRocketMQTemplate rocketMQTemplate = new CloudtRocketMQTemplate(properties);
        rocketMQTemplate.setProducer(mqProducer);
        rocketMQTemplate.setObjectMapper(rocketMQMessageObjectMapper);
        return rocketMQTemplate;
    }

}
