/*
 * Carries a trace id across Dubbo calls under the attachment and MDC key "cloudt_traceId", running
 * on both provider and consumer sides. On the consumer side it copies a non-blank id from the
 * SLF4J MDC into the RPC attachments before invoking. On the provider side it puts the incoming
 * attachment into the MDC only for the duration of the call. Calls whose RpcContext has no URL
 * pass straight through untouched.
 */
package com.dradanex.boot.dubbo.filter;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * DUBBO跟踪日志传递
 * <p>
 * 传递 {@link MDC}中的TraceId信息
 *
 * @see DubboTenantContextFilter
 */
@Activate(group = {"provider", "consumer"})
public class DubboTraceLogFilter implements Filter {
    private static final Logger logger = CloudtBootLoggerFactory.RPC_DUBBO.getLogger(DubboTraceLogFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext rpcContext = RpcContext.getContext();
        if (rpcContext.getUrl() == null) {
            //非dubbo请求，继续调用
            return invoker.invoke(invocation);
        }
        String traceId = null;
        if (rpcContext.isProviderSide()) {
            //接收方：获取来自消费端的traceId到MDC中
            traceId = rpcContext.getAttachment("cloudt_traceId");
            if (traceId != null && traceId.trim().length() > 0) {
                MDC.put("cloudt_traceId", traceId);
                try {
                    return invoker.invoke(invocation);
                } finally {
                    // Removing the key in finally keeps a reused provider thread from carrying
                    // this id into its next request, even if the invocation throws.
                    MDC.remove("cloudt_traceId");
                }
            }
        } else {
            //调用方：把MDC中的traceId传递到下游
            traceId = MDC.get("cloudt_traceId");
            if (traceId != null && traceId.trim().length() > 0) {
                rpcContext.setAttachment("cloudt_traceId", traceId);
            }
        }
        // Reached by every consumer call and by provider calls without a non-blank id; in those
        // provider cases the MDC is left as it was.
        return invoker.invoke(invocation);
    }
}
