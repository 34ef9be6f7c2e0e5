package com.dradanex.boot.web.config.trace;

import com.dradanex.boot.base.AbstractLogTraceHandler;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 响应式Web请求的日志链路：每个请求生成traceId（以应用名为前缀）放入日志MDC
 */
public class ReactiveWebLogTraceHandler extends AbstractLogTraceHandler implements WebFilter {

    public ReactiveWebLogTraceHandler(String applicationName) {
        super(applicationName + "-");
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        putTraceId();
        return chain.filter(exchange).doFinally(signal -> clearTraceId());
    }
}
