package com.dradanex.cloudt.core.task.delay;

/**
 * 延时任务发送
 */
public interface DelayTaskSender extends com.dradanex.boot.task.delay.common.DelayTaskSender {
}
