/*
 * Reports, under provider code "cloudt", the trace ID stored at the cloudt_traceId key of the
 * current thread's SLF4J MDC.
 */
package com.dradanex.boot.log.provider.trace;

import com.dradanex.boot.log.common.TraceIdProvider;

import org.slf4j.MDC;

public class CloudtTraceIdProvider implements TraceIdProvider {

    @Override
    public String code() {
        return "cloudt";
    }

    @Override
    public String getTraceId() {
        return MDC.get("cloudt_traceId");
    }
}
