package com.dradanex.boot.base;

import cn.hutool.core.util.IdUtil;

import org.slf4j.MDC;

/**
 * 日志跟踪号处理：在MDC中设置、清除跟踪号（cloudt_traceId）
 */
public abstract class AbstractLogTraceHandler {

    public static final String MDC_TRACE_ID = "cloudt_traceId";

    private final String traceIdPrefix;

    protected AbstractLogTraceHandler(String traceIdPrefix) {
        this.traceIdPrefix = traceIdPrefix == null ? "" : traceIdPrefix;
    }

    /**
     * 生成新的跟踪号并设置
     *
     * @return 跟踪号
     */
    protected String putTraceId() {
        return putTraceId(traceIdPrefix + IdUtil.fastSimpleUUID());
    }

    /**
     * 设置跟踪号
     *
     * @param traceId 跟踪号
     * @return 跟踪号
     */
    protected String putTraceId(String traceId) {
        MDC.put(MDC_TRACE_ID, traceId);
        return traceId;
    }

    /**
     * 清除跟踪号
     */
    protected void clearTraceId() {
        MDC.remove(MDC_TRACE_ID);
    }
}
