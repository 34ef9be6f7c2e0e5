package com.dradanex.boot.log.queue;

import com.dradanex.boot.log.common.LogStorable;
import com.lmax.disruptor.EventHandler;

/**
 * 日志事件处理：将日志交给日志存储
 */
public class LogEventHandler implements EventHandler<LogEvent> {

    private final LogStorable storable;

    public LogEventHandler(LogStorable storable) {
        this.storable = storable;
    }

    @Override
    public void onEvent(LogEvent event, long sequence, boolean endOfBatch) {
        try {
            storable.storage(event.getLog());
        } finally {
            // 事件对象会被环形队列复用，处理后释放日志
            event.setLog(null);
        }
    }
}
