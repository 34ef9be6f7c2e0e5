package com.dradanex.boot.mq.common;

import com.dradanex.boot.mq.common.model.RetryMessageDTO;
import com.dradanex.boot.task.retry.RetryableService;

/**
 * 消息重试服务
 *
 */
public interface MessageRetryService extends RetryableService<RetryMessageDTO> {

    /**
     * 生成消息ID
     *
     * @return 消息ID
     */
    String generateMessageId();
}
