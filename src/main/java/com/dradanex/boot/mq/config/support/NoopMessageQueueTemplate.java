/*
 * Implements MessageQueueTemplate with no effect: each send and publish variant, synchronous or
 * not, only writes the same warning that MQ is disabled, so callers keep working while nothing is
 * validated, stored or delivered and no exception is thrown.
 */
package com.dradanex.boot.mq.config.support;

import com.dradanex.boot.mq.MessageQueueTemplate;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：消息队列空实现<br>
 */
public class NoopMessageQueueTemplate implements MessageQueueTemplate {

    private static final Logger logger = LoggerFactory.getLogger(NoopMessageQueueTemplate.class);

    @Override
    public <T extends Serializable> void sendMessage(String channel, T payload) {
        // All arguments are ignored, including a blank channel or null payload that the other
        // template would reject.
        logger.warn("MQ已禁用");
    }

    @Override
    public <T extends Serializable> void sendMessage(String appCode, String channel, T payload) {
        logger.warn("MQ已禁用");
    }

    @Override
    public <T extends Serializable> void sendMessageSync(String appCode, String channel, T payload) {
        logger.warn("MQ已禁用");
    }

    @Override
    public <T extends Serializable> void publishMessage(String channel, T payload) {
        logger.warn("MQ已禁用");
    }

    @Override
    public <T extends Serializable> void publishMessage(String appCode, String channel, T payload) {
        logger.warn("MQ已禁用");
    }

    @Override
    public <T extends Serializable> void publishMessageSync(String appCode, String channel, T payload) {
        logger.warn("MQ已禁用");
    }
}
