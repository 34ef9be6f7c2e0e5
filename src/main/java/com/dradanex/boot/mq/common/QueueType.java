/*
 * Enumerates three queue kinds: message channel, Redis stream, or custom.
 */
package com.dradanex.boot.mq.common;

public enum QueueType {
    MESSAGE_CHANNEL,
    REDIS_STREAM,
    CUSTOM
}
