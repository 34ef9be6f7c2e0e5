/*
 * Registers a RocketMQTemplate bean named rocketMQTemplate, ordered before the RocketMQ starter's
 * auto-configuration. It applies only when that class is on the classpath and
 * elitesland.mq.enabled is true or absent. The bean is a CloudtRocketMQTemplate built with
 * CloudtMqProperties.
 */
package com.dradanex.boot.mq.config;

import com.dradanex.boot.mq.config.support.CloudtRocketMQTemplate;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.spring.autoconfigure.RocketMQAutoConfiguration;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: CloudtRocketMqAutoConfiguration</p>
 * <p>Description: rocketmq配置</p>
 */
@ConditionalOnClass(value = RocketMQAutoConfiguration.class)
@AutoConfigureBefore(RocketMQAutoConfiguration.class)
@ConditionalOnProperty(prefix = "elitesland.mq", name = "enabled", havingValue = "true", matchIfMissing = true)
public class CloudtRocketMqAutoConfiguration {
    private final CloudtMqProperties properties;

    public CloudtRocketMqAutoConfiguration(CloudtMqProperties properties) {
        this.properties = properties;
    }

    @Bean(name = "rocketMQTemplate", destroyMethod = "destroy")
    public RocketMQTemplate customRocketMQTemplate(@Autowired(required = false) DefaultMQProducer mqProducer) {
        // The template is constructed with the injected producer, which may be null when no
        // DefaultMQProducer bean exists.
        CloudtRocketMQTemplate rocketMQTemplate = new CloudtRocketMQTemplate(mqProducer, properties);
        // Without a producer bean, a DefaultMQProducer with default settings is created and set on
        // the template.
        if (mqProducer == null) {
            mqProducer = new DefaultMQProducer();
        }
        rocketMQTemplate.setProducer(mqProducer);
        return rocketMQTemplate;
    }

}
