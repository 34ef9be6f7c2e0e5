package com.dradanex.boot.web.config.trace;

import cn.hutool.core.util.IdUtil;

import org.slf4j.MDC;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 响应式Web请求的日志链路：每个请求生成traceId（以应用名为前缀）放入日志MDC
 */
public class ReactiveWebLogTraceHandler implements WebFilter {

    /**
     * 日志MDC中traceId的名称
     */
    private static final String MDC_TRACE_ID = "cloudt_traceId";

    private final String applicationName;

    public ReactiveWebLogTraceHandler(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        MDC.put(MDC_TRACE_ID, applicationName + "-" + IdUtil.fastSimpleUUID());
        return chain.filter(exchange).doFinally(signal -> MDC.remove(MDC_TRACE_ID));
    }
}
