/*
 * Retry payload for one message: extends RetryTask with tenant id, channel, message content and
 * send time; equals and hashCode also compare RetryTask's fields through callSuper.
 */
package com.dradanex.boot.mq.common.model;

import com.dradanex.boot.task.retry.RetryTask;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.LocalDateTime;

import javax.validation.constraints.NotBlank;

/**
 * 重试消息
 *
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
@Setter
public class RetryMessageDTO extends RetryTask {
    private static final long serialVersionUID = 2223877142266257235L;

    private Long sysTenantId;

    /**
     * Bean Validation rejects null, empty or whitespace-only values for this field and
     * messageContent.
     */
    @NotBlank
    private String channel;

    @NotBlank
    private String messageContent;

    private LocalDateTime sendTime;

}
