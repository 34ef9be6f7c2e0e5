/*
 * Supplies empty LogEvent instances to the LMAX Disruptor, which preallocates them as ring-buffer
 * slots to be filled later.
 */
package com.dradanex.boot.log.queue;

import com.lmax.disruptor.EventFactory;

/**
 * 日志事件生产工厂类
 *
 **/
public class LogEventFactory implements EventFactory<LogEvent> {

    @Override
    public LogEvent newInstance() {
        return new LogEvent();
    }

}
