/*
 * Maps Dubbo RpcException failures to ApiResult failure responses that carry a code and a
 * user-facing message, for use as a CustomExceptionTranslate. support must accept the throwable
 * before translate is called, because translate casts it to RpcException without checking.
 * translate first checks whether the innermost cause is a Dubbo TimeoutException, then looks for
 * known text in that cause's message, and otherwise returns a generic provider-exception result.
 */
package com.dradanex.boot.dubbo.config.handler;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.exception.CustomExceptionTranslate;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;

import org.apache.dubbo.remoting.TimeoutException;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Dubbo异常处理器
 */
public class DubboExceptionTranslate implements CustomExceptionTranslate {
    private static final Logger logger = CloudtBootLoggerFactory.RPC_DUBBO.getLogger(DubboExceptionTranslate.class);

    /**
     * 未获取到dubbo提供方实例
     */
    private final static String EXP_NO_PROVIDER_AVAILABLE = "No provider available";

    /**
     * 通道已关闭
     */
    private final static String EXP_NO_PROVIDER_AVAILABLE1 = "because channel is closed";

    /**
     * 线程池被耗尽
     */
    private final static String EXP_THREAD_POOL_OVERFLOW = "thread pool is exhausted";

    @Override
    public boolean support(@NonNull Throwable e) {
        return e instanceof RpcException;
    }

    @Nullable
    @Override
    public ApiResult<String> translate(@NonNull Throwable e) {
        RpcException exception = (RpcException) e;
        // The result is decided by the deepest cause in the chain, not by the RpcException's own
        // message.
        Throwable rootCause = ExceptionUtil.getRootCause(exception);
        if (rootCause instanceof TimeoutException) {
            return ApiResult.fail(ApiCode.REQUEST_TIMEOUT, "请求超时");
        }
        String rootCauseMsg = rootCause.getMessage();
        // Either text in the root message counts as no reachable provider. A null message matches
        // none of these checks and ends in the generic result.
        if (CharSequenceUtil.contains(rootCauseMsg, EXP_NO_PROVIDER_AVAILABLE) || CharSequenceUtil.contains(rootCauseMsg, EXP_NO_PROVIDER_AVAILABLE1)) {
            return ApiResult.fail(ApiCode.NO_PROVIDER, "系统维护中，请稍后再试");
        }
        if (CharSequenceUtil.contains(rootCauseMsg, EXP_THREAD_POOL_OVERFLOW)) {
            return ApiResult.fail(ApiCode.THREAD_POOL_OVERFLOW, "当前访问用户过多，请稍后再试");
        }
        return ApiResult.fail(ApiCode.PROVIDER_EXCEPTION);
    }
}
