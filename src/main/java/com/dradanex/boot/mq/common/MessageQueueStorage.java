package com.dradanex.boot.mq.common;

import com.dradanex.boot.mq.common.model.StoreMessageDTO;

/**
 * 消息存储服务
 * <p>不要在本实类做异步调度，需要异步调度请再包一层异步调用类<p/>
 *
 */
public interface MessageQueueStorage {

    /**
     * 记录消息明细
     *
     * @param message 消息明细
     */
    void saveMessage(StoreMessageDTO message);

    /**
     * 更新消息发送结果，不要记录retryable的值
     *
     * @param messageId 消息Id
     * @param success 是否成功
     * @param failReason 失败原因
     */
    void updateSendResult(String messageId, boolean success, String failReason);

    /**
     * 更新消息消费结果
     *
     * @param messageId 消息Id
     * @param success 是否成功
     * @param failReason 失败原因
     * @param costTime 消费耗时
     */
    void updateConsumeResult(String messageId, boolean success, String failReason, long costTime);

}
