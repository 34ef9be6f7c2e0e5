/*
 * Registers a no-op message queue template when elitesland.mq.enabled is set to false, so beans
 * that inject the template still start while messaging is off, and binds the MQ properties.
 */
package com.dradanex.boot.mq.config;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mq.MessageQueueTemplate;
import com.dradanex.boot.mq.config.support.NoopMessageQueueTemplate;

import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@EnableConfigurationProperties(CloudtMqProperties.class)
@ConditionalOnProperty(prefix = "elitesland.mq", name = "enabled", havingValue = "false")
public class CloudtMqDisabledAutoConfiguration {
    private static final Logger logger = CloudtBootLoggerFactory.MQ.getLogger(CloudtMqDisabledAutoConfiguration.class);

    private final CloudtMqProperties mqProperties;

    public CloudtMqDisabledAutoConfiguration(CloudtMqProperties mqProperties) {
        this.mqProperties = mqProperties;
    }

    @Bean
    public MessageQueueTemplate messageQueueTemplateNoop() {
        return new NoopMessageQueueTemplate();
    }
}
