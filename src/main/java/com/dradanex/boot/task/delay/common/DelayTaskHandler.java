/*
 * Declares which task types a handler serves and runs one task, returning a boolean.
 */
package com.dradanex.boot.task.delay.common;

import java.io.Serializable;

/**
 * 延时任务处理接口
 *
 */
public interface DelayTaskHandler<T extends Serializable> {

    String[] supportType();

    boolean execute(com.dradanex.cloudt.core.task.delay.TaskInfo<T> taskInfo);
}
