/*
 * Contract for recording event-tracking messages as a format string plus arguments. The level is
 * given explicitly through addEventTracking or chosen by one of the four per-level shortcuts.
 */
package com.dradanex.boot.log.common;

import com.dradanex.cloudt.core.logInfo.tracking.EventTrackingLogLevelEnum;

/**
 * <p>Title: EventTrackingInterface </p>
 * <p>Description: 事件跟踪日志，用于记录一些服务处理过程中的日志记录，不建议默认开启，请按需使用 </p>
 *
 */
public interface EventTrackingInterface {

    void addEventTracking(EventTrackingLogLevelEnum level, String format);
    void addEventTracking(EventTrackingLogLevelEnum level, String format, Object... arguments);

    void info(String format, Object... arguments);
    void error(String format, Object... arguments);
    void debug(String format, Object... arguments);
    void warn(String format, Object... arguments);
}
