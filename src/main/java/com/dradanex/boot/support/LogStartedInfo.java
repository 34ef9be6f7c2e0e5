package com.dradanex.boot.support;

/**
 * 启动打印信息接口
 *
 */
public interface LogStartedInfo {


    /**
     * 任务执行打印器
     *
     * @param msg 信息
     */
    void print(final String msg);
}
