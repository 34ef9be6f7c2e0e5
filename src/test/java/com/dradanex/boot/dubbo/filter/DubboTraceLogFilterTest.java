package com.dradanex.boot.dubbo.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * Dubbo传递跟踪号
 */
class DubboTraceLogFilterTest {

    private final DubboTraceLogFilter filter = new DubboTraceLogFilter();

    @AfterEach
    void clear() {
        RpcContext.removeContext();
        MDC.remove("cloudt_traceId");
    }

    @Test
    void providerSeesTraceIdOnlyDuringTheCall() {
        RpcContext.getServiceContext().setUrl(URL.valueOf("dubbo://127.0.0.1:20880/demo.Service?side=provider"));
        RpcContext.getServerAttachment().setAttachment("cloudt_traceId", "t-2");
        AtomicReference<String> seen = new AtomicReference<>();
        Invoker<?> invoker = mock(Invoker.class);
        when(invoker.invoke(any())).thenAnswer(call -> {
            seen.set(MDC.get("cloudt_traceId"));
            return new AppResponse();
        });

        filter.invoke(invoker, mock(Invocation.class));

        assertThat(seen.get()).isEqualTo("t-2");
        assertThat(MDC.get("cloudt_traceId")).isNull();
    }

    @Test
    void consumerSendsTraceIdOfMdc() {
        RpcContext.getServiceContext().setUrl(URL.valueOf("dubbo://127.0.0.1:20880/demo.Service?side=consumer"));
        MDC.put("cloudt_traceId", "t-3");
        Invoker<?> invoker = mock(Invoker.class);
        when(invoker.invoke(any())).thenReturn(new AppResponse());

        filter.invoke(invoker, mock(Invocation.class));

        assertThat(RpcContext.getClientAttachment().getAttachment("cloudt_traceId")).isEqualTo("t-3");
    }
}
