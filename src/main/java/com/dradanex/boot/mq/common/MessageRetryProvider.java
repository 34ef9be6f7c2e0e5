package com.dradanex.boot.mq.common;

import com.dradanex.boot.mq.common.model.RetryMessageDTO;
import com.dradanex.boot.task.retry.RetryTaskProvider;

/**
 * 消息重试调度接口标识
 *
 */
public interface MessageRetryProvider extends RetryTaskProvider<RetryMessageDTO> {
}
