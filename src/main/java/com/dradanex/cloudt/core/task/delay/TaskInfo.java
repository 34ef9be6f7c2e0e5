package com.dradanex.cloudt.core.task.delay;

import java.io.Serializable;

/**
 * 延时任务信息
 *
 * @param <T> 负载数据类型
 */
public class TaskInfo<T extends Serializable> extends com.dradanex.boot.task.delay.common.TaskInfo<T> {
    private static final long serialVersionUID = -2719405467315286034L;
}
