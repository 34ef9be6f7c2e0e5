package com.dradanex.boot.mq.config.support.queue;

import com.dradanex.boot.mq.MessageQueueListener;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 消息队列Provider
 */
public interface MqProvider {

    /**
     * 创建消息ID
     *
     * @return 消息ID
     */
    String generateMessageId();

    /**
     * 序列化消息
     *
     * @param payload 消息内容
     * @param <T>     消息类型
     * @return 序列化字符串
     */
    <T extends Serializable> String serializeMessage(T payload);

    /**
     * 消息发布
     *
     * @param channel   消息渠道
     * @param messageId 消息ID
     * @param payload   发布消息
     */
    <T extends Serializable> void publishMessage(@NotBlank String channel, @NotBlank String messageId, @NotNull T payload);

    /**
     * 获取指定消息渠道的Listener列表
     *
     * @param channel 消息渠道
     * @return 消息监听列表
     */
    List<MessageQueueListener<? extends Serializable>> getListeners(@NotBlank String channel);

    /**
     * 获取所有的消息渠道Listener
     *
     * @return 消息渠道Listener
     */
    List<Map<String, List<String>>> getAllListeners();

}
