/*
 * Defines the shared names used by the message queue code: one delegate channel name, from which
 * the output and input channel names are built by suffix, a prefix for consumer groups on that
 * channel, and the header keys that carry original channel, message id, tenant, trace id and
 * original message id.
 */
package com.dradanex.boot.mq.common;

public interface MessageQueueConstant {
    // 总消息通道
    String CLOUDT_MESSAGE_CHANNEL = "cloudt_message_delegate_channel";

    // 通道后缀
    String CLOUDT_MESSAGE_CHANNEL_SUFFIX_OUTPUT = "_output";
    String CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT = "_input";

    // 输出通道
    String CLOUDT_MESSAGE_CHANNEL_OUTPUT = CLOUDT_MESSAGE_CHANNEL + CLOUDT_MESSAGE_CHANNEL_SUFFIX_OUTPUT;
    // 输入通道
    String CLOUDT_MESSAGE_CHANNEL_INPUT = CLOUDT_MESSAGE_CHANNEL + CLOUDT_MESSAGE_CHANNEL_SUFFIX_INPUT;

    // 消息通道下消费组
    String CLOUDT_MESSAGE_CHANNEL_INPUT_GROUP_PREFIX = "cloudt_message_consumer_";

    // 消息中原始channel
    String HEADER_CLOUDT_MESSAGE_CHANNEL_ORIGINAL = "cloudt_message_original_channel";

    // 消息ID
    String HEADER_CLOUDT_MESSAGE_ID = "cloudt_message_id";
    // 消息租户
    String HEADER_TENANT_ID = "current_tenant_id";
    // 消息traceId
    String HEADER_TRACE_ID = "cloudt_traceid";

    // 消息中原始的消息ID
    String HEADER_CLOUDT_MESSAGE_ID_ORIGINAL = "cloudt_original_message_id";

    String HEADER_KEYS = "KEYS";
}
