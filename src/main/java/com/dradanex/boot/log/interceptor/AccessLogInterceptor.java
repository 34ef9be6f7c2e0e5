package com.dradanex.boot.log.interceptor;

import cn.hutool.extra.servlet.ServletUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.base.AbstractLogTraceHandler;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.common.RequestBodyDesensitize;
import com.dradanex.boot.log.common.ResponseBodyDesensitize;
import com.dradanex.boot.log.common.TraceIdProvider;
import com.dradanex.boot.log.model.bo.AccessLogBO;
import com.dradanex.boot.log.provider.trace.CloudtTraceIdProvider;
import com.dradanex.boot.log.provider.trace.SkyWalkingTraceIdProvider;
import com.dradanex.boot.log.queue.LogEvent;
import com.dradanex.boot.support.CloudtInterceptor;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.lmax.disruptor.RingBuffer;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 接口访问日志：每次调用接口生成一条访问日志，放入日志队列（logEventRingBuffer）后由日志存储保存
 * <p>
 * 不记录{@code access-log.excluded-request}中的请求；请求体、响应体只在请求匹配{@code record-request-body}、
 * {@code record-response-body}时记录，并经支持该接口的{@link RequestBodyDesensitize}、{@link ResponseBodyDesensitize}脱敏。
 * 请求中没有日志跟踪号（MDC cloudt_traceId）时，取请求头cloudt_traceId，请求结束后清除；排在拦截器的最外层，其它拦截器（如操作日志）在请求结束时仍可取到跟踪号。
 */
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AccessLogInterceptor extends AbstractLogTraceHandler
        implements CloudtInterceptor, RequestBodyAdvice, ResponseBodyAdvice<Object> {
    private static final Logger logger = CloudtBootLoggerFactory.LOG_ACCESS.getLogger(AccessLogInterceptor.class);

    private static final ThreadLocal<AccessLogContext> CONTEXT = new ThreadLocal<>();

    private final LogProperties logProperties;
    private final RingBuffer<LogEvent> ringBuffer;
    private final List<RequestBodyDesensitize> requestBodyDesensitizes;
    private final List<ResponseBodyDesensitize> responseBodyDesensitizes;
    private final TraceIdProvider traceIdProvider;

    public AccessLogInterceptor(LogProperties logProperties, RingBuffer<LogEvent> logEventRingBuffer,
                                ObjectProvider<RequestBodyDesensitize> requestBodyDesensitizes,
                                ObjectProvider<ResponseBodyDesensitize> responseBodyDesensitizes) {
        super(null);
        this.logProperties = logProperties;
        this.ringBuffer = logEventRingBuffer;
        this.requestBodyDesensitizes = requestBodyDesensitizes.orderedStream().collect(Collectors.toList());
        this.responseBodyDesensitizes = responseBodyDesensitizes.orderedStream().collect(Collectors.toList());
        String traceCode = logProperties.getTrace().getTraceCode();
        this.traceIdProvider = Stream.of(new CloudtTraceIdProvider(), new SkyWalkingTraceIdProvider())
                .filter(t -> t.code().equals(traceCode)).findFirst().orElseGet(CloudtTraceIdProvider::new);
    }

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        // 异步请求结束时不在本线程调用afterCompletion，不留下之前请求的记录
        AccessLogContext previous = CONTEXT.get();
        CONTEXT.remove();
        if (previous != null && previous.traceIdPut) {
            clearTraceId();
        }
        if (!(handler instanceof HandlerMethod) || request.getDispatcherType() != DispatcherType.REQUEST
                || matches(request, logProperties.getAccessLog().getExcludedRequest())) {
            return true;
        }
        boolean traceIdPut = false;
        String traceId = request.getHeader(MDC_TRACE_ID);
        if (MDC.get(MDC_TRACE_ID) == null && traceId != null && !traceId.isBlank()) {
            putTraceId(traceId);
            traceIdPut = true;
        }
        CONTEXT.set(new AccessLogContext((HandlerMethod) handler, traceIdPut));
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                @NonNull Object handler, @Nullable Exception ex) {
        AccessLogContext context = CONTEXT.get();
        if (context == null) {
            return;
        }
        CONTEXT.remove();
        try {
            AccessLogBO accessLog = buildAccessLog(context, request, response, ex);
            ringBuffer.publishEvent((event, sequence, log) -> event.setLog(log), accessLog);
        } catch (Exception e) {
            logger.error("记录接口访问日志异常：", e);
        } finally {
            if (context.traceIdPut) {
                clearTraceId();
            }
        }
    }

    @Override
    public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @NonNull
    @Override
    public HttpInputMessage beforeBodyRead(@NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                           @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return inputMessage;
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        AccessLogContext context = CONTEXT.get();
        if (context != null) {
            context.requestBody.add(body);
        }
        return body;
    }

    @Override
    public Object handleEmptyBody(@Nullable Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                  @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return body;
    }

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Override
    public Object beforeBodyWrite(@Nullable Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        AccessLogContext context = CONTEXT.get();
        if (context != null) {
            context.result = body;
        }
        return body;
    }

    private AccessLogBO buildAccessLog(AccessLogContext context, HttpServletRequest request, HttpServletResponse response,
                                       @Nullable Exception ex) {
        Method method = context.handlerMethod.getMethod();
        ApiOperation apiOperation = context.handlerMethod.getMethodAnnotation(ApiOperation.class);

        AccessLogBO accessLog = new AccessLogBO();
        accessLog.setTraceId(traceIdProvider.getTraceId())
                .setThreadId(Thread.currentThread().getName());
        accessLog.setToken(SecurityContextUtil.currentToken())
                .setRequestTime(context.requestTime)
                .setResponseTime(LocalDateTime.now())
                .setUserAgent(request.getHeader(HttpHeaders.USER_AGENT))
                .setMethod(request.getMethod())
                .setReqContentType(request.getContentType())
                .setUri(request.getRequestURI())
                .setOperation(apiOperation == null ? null : apiOperation.value())
                .setReqIp(request.getRemoteAddr())
                .setReqOuterIp(ServletUtil.getClientIP(request))
                .setQueryParams(request.getQueryString())
                .setResultCode(response.getStatus())
                .setThrowable(ex);

        Object result = context.result;
        if (result instanceof ApiResult) {
            ApiResult<?> apiResult = (ApiResult<?>) result;
            accessLog.setMsg(apiResult.isSuccess() ? apiResult.getMsg() : apiResult.getErrorMsg());
        } else if (ex != null) {
            accessLog.setMsg(ex.getMessage());
        }

        if (!context.requestBody.isEmpty() && matches(request, logProperties.getAccessLog().getRecordRequestBody())) {
            List<Object> bodies = new ArrayList<>(context.requestBody.size());
            for (Object body : context.requestBody) {
                for (RequestBodyDesensitize desensitize : requestBodyDesensitizes) {
                    if (desensitize.support(method, request)) {
                        body = desensitize.desensitize(body);
                    }
                }
                bodies.add(body);
            }
            accessLog.setRequestBody(bodies);
        }
        if (result != null && matches(request, logProperties.getAccessLog().getRecordResponseBody())) {
            for (ResponseBodyDesensitize desensitize : responseBodyDesensitizes) {
                if (desensitize.support(method, request)) {
                    result = desensitize.desensitize(result);
                }
            }
            accessLog.setResult(result);
        }
        return accessLog;
    }

    private static boolean matches(HttpServletRequest request, @Nullable List<LogProperties.Matcher> matchers) {
        if (matchers == null) {
            return false;
        }
        for (LogProperties.Matcher matcher : matchers) {
            if (matcher.getUri() != null && HttpServletUtil.isMatchByAntPath(request, matcher.getUri())) {
                return true;
            }
        }
        return false;
    }

    private static class AccessLogContext {
        private final HandlerMethod handlerMethod;
        private final boolean traceIdPut;
        private final LocalDateTime requestTime = LocalDateTime.now();
        private final List<Object> requestBody = new ArrayList<>(1);
        private Object result;

        private AccessLogContext(HandlerMethod handlerMethod, boolean traceIdPut) {
            this.handlerMethod = handlerMethod;
            this.traceIdPut = traceIdPut;
        }
    }
}
