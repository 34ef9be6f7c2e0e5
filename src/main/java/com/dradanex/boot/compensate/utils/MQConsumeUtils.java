package com.dradanex.boot.compensate.utils;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeLogService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class MQConsumeUtils{

    private SysRocketMqConsumeLogService sysRocketMqConsumeLogService;

    @Autowired
    public void setSysRocketMqConsumeLogService(SysRocketMqConsumeLogService sysRocketMqConsumeLogService) {
        this.sysRocketMqConsumeLogService = sysRocketMqConsumeLogService;
    }

    public void recordMessage(Map headers){
        Assert.notNull(headers,"消息头信息为null");
        String rocketmq_topic = (String)headers.get(RocketMqConstant.ROCKETMQ_TOPIC);
        String rocketmq_keys = (String)headers.get(RocketMqConstant.ROCKETMQ_KEYS);
        String rocketmq_MESSAGE_ID = (String)headers.get(RocketMqConstant.ROCKETMQ_MESSAGE_ID);
        String rocketmq_RECONSUME_TIMES = (String)headers.get(RocketMqConstant.ROCKETMQ_RECONSUME_TIMES);
        SysRocketMqConsumeLogCreateParam sysRocketMqConsumeLogDO = new SysRocketMqConsumeLogCreateParam();
        sysRocketMqConsumeLogDO.setConsumerTopic(rocketmq_topic);
        sysRocketMqConsumeLogDO.setConsumerKey(rocketmq_keys);
        sysRocketMqConsumeLogDO.setMessageId(rocketmq_MESSAGE_ID);
        sysRocketMqConsumeLogDO.setReconsumeTimes(Integer.valueOf(rocketmq_RECONSUME_TIMES));
        sysRocketMqConsumeLogDO.setId(Long.valueOf(rocketmq_keys));
        sysRocketMqConsumeLogService.createOne(sysRocketMqConsumeLogDO);
    }
}
