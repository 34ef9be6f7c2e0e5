package com.dradanex.boot.mq.common;

import javax.validation.constraints.NotBlank;

/**
 * 消息重复消费策略
 * <p>检查消息是否重复
 *
 */
public interface MessageDuplicateStrategy {

    /**
     * 消费前检查是否重复消费
     *
     * @param tenantCode 租户编码
     * @param businessKey 业务键，必填
     * @param message 业务消息
     * @return true为重复
     */
    boolean isDuplicate(String tenantCode, @NotBlank String businessKey, Object message);

}
