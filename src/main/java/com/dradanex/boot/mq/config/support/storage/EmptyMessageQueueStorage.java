/*
 * Implements the storage interface with three no-op methods, so saving a message or recording its
 * send and consume results leaves no record and does nothing.
 */
package com.dradanex.boot.mq.config.support.storage;

import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.model.StoreMessageDTO;

/**
 * 不做消息保存
 *
 */
public class EmptyMessageQueueStorage implements MessageQueueStorage {
    @Override
    public void saveMessage(StoreMessageDTO messageDTO) {}

    @Override
    public void updateSendResult(String messageId, boolean success, String failReason) {

    }

    @Override
    public void updateConsumeResult(String messageId, boolean success, String failReason, long cost) {

    }
}
