/*
 * Reports the current trace ID from the SkyWalking toolkit's TraceContext, and identifies itself
 * to callers by the provider code "skywalking".
 */
package com.dradanex.boot.log.provider.trace;

import com.dradanex.boot.log.common.TraceIdProvider;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;

public class SkyWalkingTraceIdProvider implements TraceIdProvider {

    @Override
    public String code() {
        return "skywalking";
    }

    @Override
    public String getTraceId() {
        return TraceContext.traceId();
    }
}
