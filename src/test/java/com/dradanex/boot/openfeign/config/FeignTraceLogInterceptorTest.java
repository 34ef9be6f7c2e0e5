package com.dradanex.boot.openfeign.config;

import static org.assertj.core.api.Assertions.assertThat;

import feign.RequestTemplate;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * OpenFeign传递跟踪号
 */
class FeignTraceLogInterceptorTest {

    private final FeignTraceLogInterceptor interceptor = new FeignTraceLogInterceptor("app-");

    @Test
    void generatedTraceIdIsSentButNotLeftInCallerThread() {
        RequestTemplate first = new RequestTemplate();
        interceptor.apply(first);
        RequestTemplate second = new RequestTemplate();
        interceptor.apply(second);

        String traceId = first.headers().get("cloudt_traceId").iterator().next();
        assertThat(traceId).startsWith("app-");
        assertThat(second.headers().get("cloudt_traceId")).doesNotContain(traceId);
        assertThat(MDC.get("cloudt_traceId")).isNull();
    }

    @Test
    void traceIdOfCallerIsPassed() {
        MDC.put("cloudt_traceId", "t-1");
        try {
            RequestTemplate template = new RequestTemplate();
            interceptor.apply(template);
            assertThat(template.headers().get("cloudt_traceId")).containsExactly("t-1");
            assertThat(MDC.get("cloudt_traceId")).isEqualTo("t-1");
        } finally {
            MDC.remove("cloudt_traceId");
        }
    }
}
