/*
 * Adds the calling thread's trace id from MDC to each outgoing Feign request as the cloudt_traceId
 * header, and when none is set, takes a fresh id from the inherited putTraceId, then clears it.
 */
package com.dradanex.boot.openfeign.config;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.base.AbstractLogTraceHandler;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.MDC;

/**
 * openfeign日志跟踪服务，从 {@link MDC} 获取traceId并通过请求头传递
 */
class FeignTraceLogInterceptor extends AbstractLogTraceHandler implements RequestInterceptor {

    public FeignTraceLogInterceptor(String traceIdPrefix) {
        super(traceIdPrefix);
    }

    @Override
    public void apply(RequestTemplate template) {
        String traceId = MDC.get("cloudt_traceId");
        // A null, empty or whitespace-only MDC value all count as missing, so each leads to a new
        // id.
        if (CharSequenceUtil.isBlank(traceId)) {
            traceId = this.putTraceId();
            this.clearTraceId(); // 生成的跟踪号只随本次请求传递，不留在调用方线程中
        }
        template.header("cloudt_traceId", traceId);
    }

}
