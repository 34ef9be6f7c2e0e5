package com.dradanex.boot.mq.common;

/**
 * 消息队列共用常量
 *
 */
public interface MessageQueueConstant {

    /**
     * 消息代理统一管道
     */
    String CLOUDT_MESSAGE_CHANNEL = "cloudt_message_delegate_channel";

    /**
     * 消息代理输出管道
     */
    String CLOUDT_MESSAGE_CHANNEL_OUTPUT = CLOUDT_MESSAGE_CHANNEL + "_output";

    /**
     * 消息代理输入管道
     */
    String CLOUDT_MESSAGE_CHANNEL_INPUT = CLOUDT_MESSAGE_CHANNEL + "_input";

    /**
     * 消息代理输入管道消费组前缀
     */
    String CLOUDT_MESSAGE_CHANNEL_INPUT_GROUP_PREFIX = "cloudt_message_consumer_";

    /**
     * 消息原始消息队列管道
     */
    String HEADER_CLOUDT_MESSAGE_CHANNEL_ORIGINAL = "cloudt_message_original_channel";

    /**
     * 消息id
     */
    String HEADER_CLOUDT_MESSAGE_ID = "cloudt_message_id";

    /**
     * 原始消息id
     */
    String HEADER_CLOUDT_MESSAGE_ID_ORIGINAL = "cloudt_original_message_id";

    /**
     * 业务键固定消息KEY值
     */
    String HEADER_KEYS = "KEYS";


}
