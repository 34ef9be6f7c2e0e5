package com.dradanex.boot.mq;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * 消息队列消息监听接口
 *
 * <p>监听所有管道消息
 *
 */
public interface MessageQueueListener<T extends Serializable> {

    /**
     * 支持的管道，不可与根消息队列管道有重叠
     *
     * @return 消息管道name集合
     */
    @NotEmpty
    String[] channels();

    /**
     * 消息接收
     * @param channel 消息队列管道
     * @param message 业务消息泛型
     */
    void onConsume(@NotBlank String channel, @NotNull T message);

}
