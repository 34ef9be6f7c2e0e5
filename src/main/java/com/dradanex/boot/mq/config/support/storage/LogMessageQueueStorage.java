/*
 * Writes each storage event to the application log at info level instead of storing it. Saving
 * prints the whole message as JSON, and the two result updates print their arguments as log
 * parameters.
 */
package com.dradanex.boot.mq.config.support.storage;

import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.model.StoreMessageDTO;
import com.dradanex.boot.support.app.CloudtAppHolder;
import com.dradanex.boot.util.JSONUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过log日志打印消息
 *
 */
public class LogMessageQueueStorage implements MessageQueueStorage {
    private static final Logger logger = LoggerFactory.getLogger(LogMessageQueueStorage.class);

    @Override
    public void saveMessage(StoreMessageDTO messageDTO) {
        // The message id comes first, followed by the full DTO serialized through JSONUtil.
        logger.info("send message：{}, {}", messageDTO.getMessageId(), JSONUtil.toJsonString(messageDTO));
    }

    @Override
    public void updateSendResult(String messageId, boolean success, String failReason) {
        logger.info("send message result:{}, {}, {}", messageId, success, failReason);
    }

    @Override
    public void updateConsumeResult(String messageId, boolean success, String failReason, long cost) {
        // The app code and server IP are read from CloudtAppHolder when the line is logged. They
        // go ahead of the result, so each consume line shows which node handled it.
        logger.info("consume message:{}, {}, {}, {}, {}, {}",
                CloudtAppHolder.getAppCode(), CloudtAppHolder.getServerIp(), messageId, success, failReason, cost);
    }
}
