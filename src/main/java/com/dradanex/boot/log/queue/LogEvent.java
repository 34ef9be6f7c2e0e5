/*
 * Mutable holder carrying one untyped log object as a queue event.
 */
package com.dradanex.boot.log.queue;

/**
 * 日志事件
 *
 **/
public class LogEvent {
    private Object log;

    public Object getLog() {
        return log;
    }

    public void setLog(Object log) {
        this.log = log;
    }
}
