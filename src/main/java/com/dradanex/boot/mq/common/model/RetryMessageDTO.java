/*
 * Describes a message to resend, extending the retry task type with tenant, target channel,
 * message body and send time.
 */
package com.dradanex.boot.mq.common.model;

import com.dradanex.boot.task.retry.RetryTask;

import java.time.LocalDateTime;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title: RetryMessageDTO</p>
 * <p>Description: 重试消息</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RetryMessageDTO extends RetryTask {
    private static final long serialVersionUID = 2223877142266257235L;

    private Long sysTenantId;

    /**
     * Channel and content must be non-blank when validated, while tenant and send time may be
     * null.
     */
    @NotBlank
    private String channel;

    @NotBlank
    private String messageContent;

    private LocalDateTime sendTime;
}
