/*
 * Builds a RocketMQ consume-log record from a consumed message's headers and hands it to the log
 * service's createOne. The service comes in through the constructor and is shared by every call.
 */
package com.dradanex.boot.mq.compensate.utils;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.NumberUtil;

import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeLogService;

import java.util.Map;

public class MQConsumeUtils {

    private final SysRocketMqConsumeLogService sysRocketMqConsumeLogService;


    public MQConsumeUtils(SysRocketMqConsumeLogService sysRocketMqConsumeLogService) {
        this.sysRocketMqConsumeLogService = sysRocketMqConsumeLogService;
    }

    /**
     * 根据消息头记录RocketMQ消费日志
     *
     * @param headers 消息头
     */
    public void recordMessage(Map<String, Object> headers) {
        // Null headers fail here with an exception before any lookup, while a missing single
        // header just leaves its field null.
        Assert.notNull(headers, "消息头信息为null");
        String rocketmq_topic = (String) headers.get(RocketMqConstant.ROCKETMQ_TOPIC);
        String rocketmq_keys = (String) headers.get(RocketMqConstant.ROCKETMQ_KEYS);
        String rocketmq_MESSAGE_ID = (String) headers.get(RocketMqConstant.ROCKETMQ_MESSAGE_ID);
        // Each header value is cast to String, so a value of another type fails with
        // ClassCastException.
        String rocketmq_RECONSUME_TIMES = (String) headers.get(RocketMqConstant.ROCKETMQ_RECONSUME_TIMES);

        SysRocketMqConsumeLogCreateParam sysRocketMqConsumeLogDO = new SysRocketMqConsumeLogCreateParam();
        sysRocketMqConsumeLogDO.setConsumerTopic(rocketmq_topic);
        sysRocketMqConsumeLogDO.setConsumerKey(rocketmq_keys);
        sysRocketMqConsumeLogDO.setMessageId(rocketmq_MESSAGE_ID);
        // The reconsume count is parsed from text, so "3" becomes 3 and a non-numeric value throws
        // NumberFormatException.
        sysRocketMqConsumeLogDO.setReconsumeTimes(rocketmq_RECONSUME_TIMES == null ? null : Integer.valueOf(rocketmq_RECONSUME_TIMES));
        //消息key作为主键
        sysRocketMqConsumeLogDO.setId(NumberUtil.isLong(rocketmq_keys) ? Long.valueOf(rocketmq_keys) : null);
        // Saves the record. Its id is the key when the key parses as a long, so "1024" gives 1024,
        // and otherwise the id stays null.
        sysRocketMqConsumeLogService.createOne(sysRocketMqConsumeLogDO);
    }

}
