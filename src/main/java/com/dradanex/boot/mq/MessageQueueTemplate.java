package com.dradanex.boot.mq;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 消息队列发送工具接口
 *
 */
public interface MessageQueueTemplate {

    /**
     * 发送当前租户消息
     *
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void sendMessage(@NotBlank String channel, @NotNull T message);

    /**
     * 发往指定租户消息
     *
     * @param tenantCode 租户编码
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void sendMessage(String tenantCode, @NotBlank String channel, @NotNull T message);

    /**
     * 同步发送指定租户消息
     *
     * @param tenantCode 租户编码
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void sendMessageSync(String tenantCode, @NotBlank String channel, @NotNull T message);

    /**
     * 发布当前租户消息
     *
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void publishMessage(@NotBlank String channel, @NotNull T message);

    /**
     * 发布指定租户消息
     *
     * @param tenantCode 租户编码
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void publishMessage(String tenantCode, @NotBlank String channel, @NotNull T message);

    /**
     * 同步发布指定租户消息
     *
     * @param tenantCode 租户编码
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     * @param <T> 消息类
     */
    <T extends Serializable> void publishMessageSync(String tenantCode, @NotBlank String channel, @NotNull T message);

}
