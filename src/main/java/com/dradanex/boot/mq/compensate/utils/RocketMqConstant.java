/*
 * Holds shared string constants: key names for RocketMQ message fields (topic, keys, message id,
 * reconsume count, message body) and two status values.
 */
package com.dradanex.boot.mq.compensate.utils;

public interface RocketMqConstant {

    String ROCKETMQ_TOPIC = "ROCKET_MQ_TOPIC";

    String ROCKETMQ_KEYS = "ROCKET_KEYS";

    String ROCKETMQ_MESSAGE_ID = "ROCKET_MQ_MESSAGE_ID";

    String ROCKETMQ_RECONSUME_TIMES = "rocketmq_RECONSUME_TIMES";

    String ROCKETMQ_MESSAGE = "ROCKETMQ_MESSAGE";

    /**
     * These two status strings are plain values, distinct from the key names above.
     */
    String TO_BE_PROCESSED = "TO_BE_PROCESSED";

    String PROCESSED = "PROCESSED";
}
