package com.dradanex.boot.task.delay.support;

/**
 * 延时任务辅助工具类
 *
 */
public class TaskHelper {

    private TaskHelper(){}

    /**
     * 标识实际消息标识
     *
     * @param topic   消息分类
     * @param taskKey 消息标识
     * @return 实际消息标识
     */
    public static String packTaskKey(String topic, String taskKey) {
        return topic + ":" + taskKey;
    }

    /**
     * 明细信息的存储key
     *
     * @param topic 消息分类
     * @return 明细信息的存储key
     */
    public static String packTaskDataKey(String topic) {
        return topic + "-data";
    }
}
