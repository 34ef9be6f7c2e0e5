/*
 * Extends the RocketMQ Spring template so that the parent initialization in afterPropertiesSet
 * runs only when MQ is not switched off in the properties and a producer was supplied; the
 * constructor just stores both values and logs.
 */
package com.dradanex.boot.mq.config.support;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.mq.config.CloudtMqProperties;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;

public class CloudtRocketMQTemplate extends RocketMQTemplate {
    private final static Logger logger = CloudtBootLoggerFactory.MQ.getLogger(CloudtRocketMQTemplate.class);
    private final DefaultMQProducer mqProducer;
    private final CloudtMqProperties properties;

    public CloudtRocketMQTemplate(DefaultMQProducer mqProducer, CloudtMqProperties properties) {
        super();
        this.mqProducer = mqProducer;
        this.properties = properties;
        logger.info("Cloudt RocketMQTemplate init .");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only an explicit FALSE disables; a null enabled flag counts as on, and when this check
        // fails the parent initialization is skipped entirely.
        if (!Boolean.FALSE.equals(properties.getEnabled()) && mqProducer != null) {
            logger.info("MQ is enabled.");
            super.afterPropertiesSet();
        }
    }
}
