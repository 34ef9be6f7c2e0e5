package com.dradanex.boot.mq.config.support;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.mq.common.model.RetryMessageDTO;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * 延迟重试消息
 *
 */
class RetryMessage implements Delayed {

    /**
     * 重试消息内容
     */
    private final RetryMessageDTO retryMessageDTO;
    /**
     * 发送时间
     */
    private final LocalDateTime sendTime;


    public RetryMessage(RetryMessageDTO retryMessageDTO) {
        this.retryMessageDTO = retryMessageDTO;
        this.sendTime = retryMessageDTO.getSendTimeNext();
        Assert.notNull(retryMessageDTO.getSendTimeNext(), "\u4e0b\u6b21\u53d1\u9001\u65f6\u95f4\u4e3a\u7a7a");
    }

    /**
     * 距离发送时间的剩余延迟
     */
    @Override
    public long getDelay(@NotNull TimeUnit unit) {
        return unit.convert(Duration.between(LocalDateTime.now(), sendTime));
    }

    /**
     * 按发送时间比较，越早发送越早出队
     */
    @Override
    public int compareTo(@NotNull Delayed o) {
        if (o == this) {
            return 0;
        }
        if (o instanceof RetryMessage) {
            RetryMessage msg = (RetryMessage) o;
            return this.getSendTime().compareTo(msg.getSendTime());
        }
        return 0;
    }

    public RetryMessageDTO getRetryMessageDTO() {
        return retryMessageDTO;
    }

    public LocalDateTime getSendTime() {
        return sendTime;
    }
}
