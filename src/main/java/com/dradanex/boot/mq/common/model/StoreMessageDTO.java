/*
 * Mutable, serializable record of one message's storage details, passed to
 * MessageQueueStorage.saveMessage; Lombok generates getters, setters, equals, hashCode and
 * toString over every field.
 */
package com.dradanex.boot.mq.common.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 存储消息
 *
 */
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class StoreMessageDTO implements Serializable {
    private static final long serialVersionUID = 4868651699812466945L;

    private String messageId;
    private String businessKey;
    private String appCode;
    private String channel;
    private String messageContent;
    private LocalDateTime sendTime;
    private LocalDateTime finishTime;
    /**
     * These boxed Boolean fields can be null, unlike primitives, so check for null before
     * unboxing.
     */
    private Boolean local;
    private Boolean success;
    private String failReason;
    private Boolean retryable;

}
