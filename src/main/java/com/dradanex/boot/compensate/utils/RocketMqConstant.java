package com.dradanex.boot.compensate.utils;

public interface RocketMqConstant {

    String ROCKETMQ_TOPIC = "rocketmq_TOPIC";

    String ROCKETMQ_KEYS = "rocketmq_KEYS";

    String ROCKETMQ_MESSAGE_ID = "rocketmq_MESSAGE_ID";

    String ROCKETMQ_RECONSUME_TIMES = "rocketmq_RECONSUME_TIMES";

    String ROCKETMQ_MESSAGE = "ROCKETMQ_MESSAGE";

    String TO_BE_PROCESSED = "TO_BE_PROCESSED";

    String PROCESSED = "PROCESSED";
}
