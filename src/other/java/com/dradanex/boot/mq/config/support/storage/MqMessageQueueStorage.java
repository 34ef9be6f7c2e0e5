/*
 * Records a message's lifecycle by publishing log events to a message channel. Each of the three
 * interface methods builds a record id by prefixing the message id and wraps its data in a
 * MessageLog from the matching factory. It then passes the channel, the CHANNEL name, the record
 * id and the payload to MessageCommonSupport. A RecordType on the MessageLog tells which payload
 * field the factory filled: the stored message, a SendResult or a ConsumeResult. The output
 * channel arrives through the setter after construction, so it must be injected before any of
 * these methods is called.
 */
package com.dradanex.boot.mq.config.support.storage;

import com.dradanex.boot.mq.common.BaseMessage;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.model.StoreMessageDTO;
import com.dradanex.boot.mq.config.support.MessageCommonSupport;
import com.dradanex.boot.support.app.CloudtAppHolder;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

/**
 * MQ发送消息存储实现
 * <p>
 * 将消息作为MQ消息发送至MQ并保存
 */
public class MqMessageQueueStorage implements MessageQueueStorage {
    /**
     * This is the second argument of every publish call and is the same for all three record
     * types.
     */
    public static final String CHANNEL = "cloudtMqLog";
    private final MessageCommonSupport messageCommonSupport;
    /**
     * The constructor does not set this field, so it stays null until setMessageChannel runs.
     * Every publish call passes whatever value it holds at that moment.
     */
    private MessageChannel messageChannel;

    public MqMessageQueueStorage(MessageCommonSupport messageCommonSupport) {
        this.messageCommonSupport = messageCommonSupport;
    }

    @Autowired
    @Output("cloudt_message_delegate_channel_output")
    public void setMessageChannel(MessageChannel messageChannel) {
        this.messageChannel = messageChannel;
    }

    @Override
    public void saveMessage(StoreMessageDTO messageDTO) {
        // Example: message id abc gives record id cloudtLog-abc. The later send and consume
        // updates for the same id build the same key, so all records of one message share it.
        String messageRecordId = buildMessageKey(messageDTO.getMessageId());

        // The record id is passed both as an argument to the publish call and inside the
        // MessageLog, where getBusinessKey returns it.
        messageCommonSupport.publishCommonMqMessage(messageChannel,
                CHANNEL, messageRecordId, MessageLog.ofInitRecord(messageRecordId, messageDTO));
    }

    @Override
    public void updateSendResult(String messageId, boolean success, String failReason) {
        String messageRecordId = buildMessageKey(messageId);

        // The primitive success flag is boxed into the Boolean the factory takes, so
        // SendResult.success is never null on this path.
        messageCommonSupport.publishCommonMqMessage(messageChannel,
                CHANNEL, messageRecordId,
                MessageLog.ofSendResult(messageRecordId, messageId, success, failReason));
    }

    @Override
    public void updateConsumeResult(String messageId, boolean success, String failReason, long cost) {
        String messageRecordId = buildMessageKey(messageId);

        // The cost is boxed into a Long. Building the ConsumeResult also stamps this node's app
        // code and IP.
        messageCommonSupport.publishCommonMqMessage(messageChannel,
                CHANNEL, messageRecordId,
                MessageLog.ofConsumeResult(messageRecordId, messageId, success, failReason, cost));
    }

    /**
     * Adds a fixed prefix to the message id. A null id yields the text cloudtLog-null instead of
     * throwing.
     */
    private static String buildMessageKey(String messageId) {
        return "cloudtLog-" + messageId;
    }

    /**
     * This is the event payload sent to the channel. For every factory-built instance, recordType
     * shows which one of message, sendResult or consumeResult is set, and the other two stay null.
     */
    public static class MessageLog extends BaseMessage {
        private static final long serialVersionUID = -9143123412342027448L;
        private String messageRecordId;
        private RecordType recordType;
        private StoreMessageDTO message;
        private SendResult sendResult;
        private ConsumeResult consumeResult;

        /**
         * Returns the prefixed record id, not the raw message id, so the business key matches the
         * id used when publishing.
         */
        @Override
        public String getBusinessKey() {
            return messageRecordId;
        }

        /**
         * An init record carries only the full StoreMessageDTO.
         */
        public static MessageLog ofInitRecord(String messageRecordId, StoreMessageDTO message) {
            MessageLog messageLog = new MessageLog();
            messageLog.setMessageRecordId(messageRecordId);
            messageLog.setRecordType(RecordType.INIT);
            messageLog.setMessage(message);
            return messageLog;
        }

        /**
         * In a send-result record the raw messageId goes inside SendResult, while the record id
         * keeps the prefix.
         */
        public static MessageLog ofSendResult(String messageRecordId, String messageId, Boolean success, String failReason) {
            MessageLog messageLog = new MessageLog();
            messageLog.setMessageRecordId(messageRecordId);
            messageLog.setRecordType(RecordType.UPDATE_SEND_RESULT);
            messageLog.setSendResult(new SendResult(messageId, success, failReason));
            return messageLog;
        }

        /**
         * Building the ConsumeResult here reads the app code and server IP at this moment, on the
         * node that reports the result.
         */
        public static MessageLog ofConsumeResult(String messageRecordId, String messageId, Boolean success, String failReason, Long cost) {
            MessageLog messageLog = new MessageLog();
            messageLog.setMessageRecordId(messageRecordId);
            messageLog.setRecordType(RecordType.UPDATE_CONSUME_RESULT);
            messageLog.setConsumeResult(new ConsumeResult(messageId, success, failReason, cost));
            return messageLog;
        }

        public String getMessageRecordId() {
            return messageRecordId;
        }

        public RecordType getRecordType() {
            return recordType;
        }

        public StoreMessageDTO getMessage() {
            return message;
        }

        public SendResult getSendResult() {
            return sendResult;
        }

        public ConsumeResult getConsumeResult() {
            return consumeResult;
        }

        public void setMessageRecordId(String messageRecordId) {
            this.messageRecordId = messageRecordId;
        }

        public void setRecordType(RecordType recordType) {
            this.recordType = recordType;
        }

        public void setMessage(StoreMessageDTO message) {
            this.message = message;
        }

        public void setSendResult(SendResult sendResult) {
            this.sendResult = sendResult;
        }

        public void setConsumeResult(ConsumeResult consumeResult) {
            this.consumeResult = consumeResult;
        }
    }

    /**
     * The factories set these values: INIT in ofInitRecord, UPDATE_SEND_RESULT in ofSendResult and
     * UPDATE_CONSUME_RESULT in ofConsumeResult.
     */
    public enum RecordType {
        INIT,
        UPDATE_SEND_RESULT,
        UPDATE_CONSUME_RESULT
    }

    public static class SendResult implements Serializable {
        private static final long serialVersionUID = 1240072421383000690L;

        private String messageId;
        private Boolean success;
        private String failReason;

        public SendResult(String messageId, Boolean success, String failReason) {
            this.messageId = messageId;
            this.success = success;
            this.failReason = failReason;
        }

        /**
         * The no-argument constructor leaves every field null until the setters fill them.
         */
        public SendResult() {
        }

        public String getMessageId() {
            return messageId;
        }

        public Boolean getSuccess() {
            return success;
        }

        public String getFailReason() {
            return failReason;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public void setFailReason(String failReason) {
            this.failReason = failReason;
        }
    }

    public static class ConsumeResult implements Serializable {
        private static final long serialVersionUID = 4138074636938525916L;

        private String messageId;
        private Boolean success;
        private String failReason;
        private Long cost;
        private String appCode;
        private String ip;

        /**
         * The app code and IP are taken from CloudtAppHolder on the node that builds the result,
         * not passed in by the caller.
         */
        public ConsumeResult(String messageId, Boolean success, String failReason, Long cost) {
            this.messageId = messageId;
            this.success = success;
            this.failReason = failReason;
            this.cost = cost;
            this.appCode = CloudtAppHolder.getAppCode();
            this.ip = CloudtAppHolder.getServerIp();
        }

        /**
         * Unlike the four-argument constructor, this one leaves appCode and ip null unless the
         * setters fill them.
         */
        public ConsumeResult() {
        }

        public String getMessageId() {
            return messageId;
        }

        public Boolean getSuccess() {
            return success;
        }

        public String getFailReason() {
            return failReason;
        }

        public Long getCost() {
            return cost;
        }

        public String getAppCode() {
            return appCode;
        }

        public String getIp() {
            return ip;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public void setFailReason(String failReason) {
            this.failReason = failReason;
        }

        public void setCost(Long cost) {
            this.cost = cost;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }
    }
}
