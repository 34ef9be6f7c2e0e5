package com.dradanex.boot.log.common;

/**
 * 跟踪编号提供者
 */
public interface TraceIdProvider {
    String code();
    /**
     * 获取用于日志跟踪的传播跟踪id
     *
     * @return 跟踪id
     */
    String getTraceId();
}
