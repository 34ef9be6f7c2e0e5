/*
 * Records one operation log per Spring MVC controller call and sends it off the request thread.
 * preHandle stores a per-request context in a thread-local. afterBodyRead and beforeBodyWrite
 * attach the request and response bodies to it. afterCompletion removes the context, stamps the
 * end time and exception, and passes it to recordLog. recordLog filters the call with isIgnore,
 * builds the log on the request thread from annotations and the bodies, and hands only the send to
 * the executor. Annotation-derived fields are cached per handler method in a static map shared by
 * all threads.
 */
package com.dradanex.boot.log.interceptor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.LogProperties;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.log.util.LogThreadFactory;
import com.dradanex.boot.support.CloudtInterceptor;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.util.StrUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Type;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 操作日志拦截器
 *
 */
@ControllerAdvice
@ConditionalOnProperty(prefix = "elitesland.log.operation-log", name = "enabled", havingValue = "true")
public class OperationLogInterceptor extends RequestBodyAdviceAdapter
        implements CloudtInterceptor, ResponseBodyAdvice<Object> {

    /**
     * Used only to report failures of the asynchronous send in recordLog.
     */
    private static final Logger logger = CloudtBootLoggerFactory.LOG_OPERATION.getLogger(OperationLogInterceptor.class);

    private final LogProperties logProperties;

    private final OperationLogMqMessageService operationLogService;

    /**
     * Pool obtained from LogThreadFactory using the same properties; every log send runs on it, so
     * the request thread never waits for the message.
     */
    private final Executor executor;

    /**
     * Holds one context per request thread. It is set in preHandle, read by both body advices, and
     * removed in afterCompletion; a request whose handler is not a HandlerMethod never gets one,
     * so every later hook does nothing.
     */
    private static final ThreadLocal<OperationLogContext> OP_LOG_CONTEXT = new ThreadLocal<>();

    /**
     * Keyed by HandlerMethod.toString(); values hold only businessType, businessParam,
     * operationType name and description resolved from annotations. Nothing in this class removes
     * entries, and concurrent first calls for the same handler may both compute and put, the later
     * put replacing the earlier with values taken from the same annotations.
     */
    private static final Map<String, OperationLogDTO> LOG_INIT_CACHE = new ConcurrentHashMap<>(1024);

    public OperationLogInterceptor(LogProperties logProperties, OperationLogMqMessageService operationLogService) {
        this.logProperties = logProperties;
        this.operationLogService = operationLogService;
        this.executor = LogThreadFactory.getThreadPool(logProperties);
    }

    @Override
    public boolean preHandle(@NonNull final HttpServletRequest request,
                             @NonNull final HttpServletResponse response,
                             @NonNull final Object handler) throws Exception {
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            OP_LOG_CONTEXT.set(new OperationLogContext(request, handlerMethod));
        }
        return true;
    }

    /**
     * Returning true makes afterBodyRead run for every body-bound parameter.
     */
    @Override
    public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @NonNull
    @Override
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter, @NonNull Type targetType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        OperationLogContext logContext = OP_LOG_CONTEXT.get();
        if (logContext != null) {
            // If more than one body is read in a request, the last one replaces the earlier ones.
            logContext.reqBody = body;
        }
        return body;
    }

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        return true;
    }

    @Nullable
    @Override
    public Object beforeBodyWrite(@Nullable Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType, @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType, @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        OperationLogContext logContext = OP_LOG_CONTEXT.get();
        if (logContext != null) {
            // This is the controller's return value before conversion, so an ApiResult stays an
            // ApiResult for buildLogDTO.
            logContext.respBody = body;
        }
        return body;
    }

    @Override
    public void afterCompletion(@NonNull final HttpServletRequest request,
                                @NonNull final HttpServletResponse response,
                                @NonNull final Object handler,
                                @Nullable final Exception ex) throws Exception {
        OperationLogContext logContext = OP_LOG_CONTEXT.get();
        if (logContext != null) {
            // Removed before logging so a pooled request thread does not carry this context into
            // its next request, even if recordLog throws.
            OP_LOG_CONTEXT.remove();
            logContext.endTime = LocalDateTime.now();
            // Null when no exception reached this hook, in which case success comes only from an
            // ApiResult body.
            logContext.exception = ex;
            recordLog(logContext);
        }
    }

    private void recordLog(OperationLogContext logContext) {
        // Filtering happens here on the request thread, so ignored calls never cost a build or a
        // task.
        if (isIgnore(logContext.request, logContext.handlerMethod)) {
            return;
        }

        // 在请求线程中构建日志（异步线程中没有请求与登录用户），只异步发送
        OperationLogDTO logDTO = buildLogDTO(logContext);
        // Calls with no resolved description, from either BusinessObjectOperation or
        // @ApiOperation, are built but never sent.
        CompletableFuture.runAsync(() -> {
            if (logDTO != null && !StrUtil.isBlank(logDTO.getOperationDescription())) {
                operationLogService.sendAsyncOperationLogMqMessage(logDTO).computeData();
            }
        }, executor).whenComplete((r, e) -> {
            if (e != null) {
                logger.error("记录操作日志失败", e);
            }
        });
    }

    private OperationLogDTO buildLogDTO(OperationLogContext logContext) {
        HandlerMethod handlerMethod = logContext.handlerMethod;
        // 初始化日志对象
        Class<?> controllerClass = handlerMethod.getBeanType();
        OperationLogDTO operationLogDTO = initLogDTO(controllerClass, handlerMethod);
        // initLogDTO returns whatever quickNewOperationLogDTO yields, so null is passed through
        // rather than dereferenced.
        if (operationLogDTO == null) {
            return null;
        }

        // The businessParam resolved from the annotation in initLogDTO is replaced with "/" for
        // every log.
        operationLogDTO.setBusinessParam("/");

        // startTime was taken in preHandle, so the span covers body reading, the handler and
        // response writing; for example 10:00:00.000 to 10:00:01.250 gives 1250 ms.
        long costTime = Duration.between(logContext.startTime, logContext.endTime).toMillis();
        operationLogDTO.setDelayed(costTime);

        Object reqBody = logContext.reqBody;
        // The request body is written only when both the property and the annotation's
        // argsJsonEnabled allow it; the newer annotation wins, and the older one is consulted only
        // when the newer is absent, so a method with neither logs no body.
        if (reqBody != null && logProperties.getOperationLog().isLogReqBody()) {
            com.dradanex.boot.common.annotation.BusinessObjectOperation businessOperation = handlerMethod.getMethodAnnotation(com.dradanex.boot.common.annotation.BusinessObjectOperation.class);
            if (businessOperation != null && businessOperation.argsJsonEnabled()) {
                operationLogDTO.setOperationBeforeData(JSONUtil.toJsonString(reqBody));
            }

            //新版为空的时候，判断旧版获取
            if (businessOperation == null) {
                com.dradanex.boot.log.common.BusinessObjectOperation businessOperationOld = handlerMethod.getMethodAnnotation(com.dradanex.boot.log.common.BusinessObjectOperation.class);
                if (businessOperationOld != null && businessOperationOld.argsJsonEnabled()){
                    operationLogDTO.setOperationBeforeData(JSONUtil.toJsonString(reqBody));
                }
            }

        }

        Object respBody = logContext.respBody;
        // Same rule as for the request body, using logRespBody and resultJsonEnabled.
        if (respBody != null && logProperties.getOperationLog().isLogRespBody()) {
            com.dradanex.boot.common.annotation.BusinessObjectOperation businessOperation = handlerMethod.getMethodAnnotation(com.dradanex.boot.common.annotation.BusinessObjectOperation.class);
            if (businessOperation != null && businessOperation.resultJsonEnabled()) {
                operationLogDTO.setOperationAfterData(JSONUtil.toJsonString(respBody));
            }

            //新版为空的时候，判断旧版获取
            if (businessOperation == null) {
                com.dradanex.boot.log.common.BusinessObjectOperation businessOperationOld = handlerMethod.getMethodAnnotation(com.dradanex.boot.log.common.BusinessObjectOperation.class);
                if (businessOperationOld != null && businessOperationOld.resultJsonEnabled()){
                    operationLogDTO.setOperationAfterData(JSONUtil.toJsonString(respBody));
                }
            }
        }
        operationLogDTO.setSource("auto");

        if (respBody instanceof ApiResult) {
            ApiResult<?> apiResult = (ApiResult<?>) respBody;
            operationLogDTO.setSuccess(apiResult.isSuccess());

            StringBuilder messageBu = new StringBuilder();
            // For a successful result with code 200 and msg ok this gives "200;ok". On failure,
            // errorMsg is appended straight after msg: code 500, msg fail, errorMsg x, errorNo E1
            // gives "500;failx;E1".
            messageBu.append(apiResult.getCode()).append(";").append(apiResult.getMsg());
            if(!apiResult.isSuccess())
            {
                messageBu.append(apiResult.getErrorMsg()).append(";").append(apiResult.getErrorNo());
            }
            operationLogDTO.setExceptionDesc(messageBu.toString());
        }

        Exception exception = logContext.exception;
        // An exception overrides any success flag and description taken from the ApiResult above.
        if (exception != null) {
            operationLogDTO.setSuccess(false);
            operationLogDTO.setExceptionDesc(exception.getMessage());
        }
        return operationLogDTO;
    }

    private OperationLogDTO initLogDTO(Class<?> controllerClass, HandlerMethod handlerMethod) {
        String cacheKey = handlerMethod.toString();
        OperationLogDTO logDTO = LOG_INIT_CACHE.get(cacheKey);
        // On a hit a fresh DTO is built from the cached fields, so per-request values such as
        // delay and bodies never land on the shared cached object; the type is cached as its name
        // and parsed back.
        if (logDTO != null) {
            OperationTypeEnum operationTypeEnum = OperationTypeEnum.parse(logDTO.getOperationType());
            return operationLogService.quickNewOperationLogDTO(logDTO.getBusinessType(), logDTO.getBusinessParam(), operationTypeEnum, logDTO.getOperationDescription());
        }

        String businessType = null;
        String businessParam = null;
        OperationTypeEnum operationTypeEnum = null;
        String operationDescription = null;
        com.dradanex.boot.common.annotation.BusinessObjectOperation businessObjectOperation = handlerMethod.getMethodAnnotation(com.dradanex.boot.common.annotation.BusinessObjectOperation.class);
        if (businessObjectOperation != null) {
            businessType = businessObjectOperation.businessObjectType();
            // A blank type or the literal placeholder "@BusinessObject" means the type comes from
            // the controller's class-level BusinessObject annotation, or null if that is missing.
            if (StrUtil.isBlank(businessType) || "@BusinessObject".equals(businessType)) {
                BusinessObject businessObject = controllerClass.getAnnotation(BusinessObject.class);
                businessType = businessObject == null ? null : businessObject.businessType();
            }
            businessParam = businessObjectOperation.businessParam();
            operationTypeEnum = businessObjectOperation.operationType();
            operationDescription = businessObjectOperation.operationDescription();
        } else { //判断旧版为空不
            // The older annotation is read only when the newer one is absent on the method.
            com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperationOld = handlerMethod.getMethodAnnotation(com.dradanex.boot.log.common.BusinessObjectOperation.class);
            if (businessObjectOperationOld != null) {
                businessType = businessObjectOperationOld.businessObjectType();
                if (StrUtil.isBlank(businessType) || "@BusinessObject".equals(businessType)) {
                    BusinessObject businessObject = controllerClass.getAnnotation(BusinessObject.class);
                    businessType = businessObject == null ? null : businessObject.businessType();
                }
                businessParam = businessObjectOperationOld.businessParam();
                // The older annotation's enum is mapped to OperationTypeEnum by constant name.
                operationTypeEnum = OperationTypeEnum.parse(businessObjectOperationOld.operationType().name());
                operationDescription = businessObjectOperationOld.operationDescription();
            }
        }

        Api api = null;
        // First fallback for the type: the first @Api tag, or the @Api value if there are no tags.
        if (StrUtil.isBlank(businessType)) {
            api = controllerClass.getAnnotation(Api.class);
            if (api != null) {
                if (ArrayUtil.isNotEmpty(api.tags())) {
                    businessType = api.tags()[0];
                } else if (StrUtil.isNotBlank(api.value())) {
                    businessType = api.value();
                }
            }
        }

        ApiOperation apiOperation = null;
        if (StrUtil.isBlank(operationDescription)) {
            apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
            if (apiOperation != null) {
                // Uses the @ApiOperation value, or its notes when the value is blank.
                operationDescription = StrUtil.blankToDefault(apiOperation.value(), apiOperation.notes());
            }
        }

        if (StrUtil.isBlank(businessType)) {
            // Last fallback. For example, an OrderController method with no annotations gets type
            // "OrderController", type ELSE and a null description, so recordLog never sends it.
            businessType = controllerClass.getSimpleName();
        }

        if (operationTypeEnum == null) {
            operationTypeEnum = OperationTypeEnum.ELSE;
        }

        logDTO = OperationLogDTO.builder()
                .businessType(businessType)
                .businessParam(businessParam)
                .operationType(operationTypeEnum.name())
                .operationDescription(operationDescription)
                .build();

        // Only the resolved static fields are cached; the returned DTO is created separately
        // below.
        LOG_INIT_CACHE.put(cacheKey, logDTO);

        return operationLogService.quickNewOperationLogDTO(businessType, businessParam, operationTypeEnum, operationDescription);
    }

    private boolean isIgnore(HttpServletRequest request, HandlerMethod handlerMethod) {
        LogProperties.OperationLog props = logProperties.getOperationLog();
        // An empty include list disables logging for every controller.
        if (CollUtil.isEmpty(props.getIncludePackages())) {
            return true;
        }

        Class<?> controllerClass = handlerMethod.getBeanType();

        String controllerClassName = controllerClass.getName();
        // This is a plain string prefix test on the class name, so "com.drad" would also match
        // "com.dradanex.order.OrderController".
        if (props.getIncludePackages().stream().noneMatch(controllerClassName::startsWith)) {
            return true;
        }

        // 过滤RPC接口不记录日志
        String uri = request.getRequestURI();
        // getRequestURI includes the servlet context path, so these prefixes match only when the
        // application runs at the root context.
        if (uri.startsWith("/rpc") || uri.startsWith("/secRpc")) {
            return true;
        }

        // 通过控制层配置AntMatch匹配规则
        if (CollUtil.isNotEmpty(props.getExcludeUris())) {
            for (String excludeUri : props.getExcludeUris()) {
                // Any Ant-style pattern matching the request excludes the call; the first match
                // ends the loop.
                if (HttpServletUtil.isMatchByAntPath(request, excludeUri)) {
                    return true;
                }
            }
        }

        // isAnnotationPresent checks the bean class itself, so only controllers carrying
        // @RestController there are logged.
        if (!controllerClass.isAnnotationPresent(RestController.class)) {
            return true;
        }

        com.dradanex.boot.common.annotation.BusinessObjectOperation businessObjectOperation = handlerMethod.getMethodAnnotation(com.dradanex.boot.common.annotation.BusinessObjectOperation.class);
        // Only the newer annotation can switch logging off here; the older annotation's settings
        // are not checked.
        if (businessObjectOperation != null && !businessObjectOperation.logEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Per-request data collected across the interceptor and advice hooks. startTime is taken when
     * preHandle builds it, while endTime and exception are filled in only by afterCompletion.
     */
    private static class OperationLogContext {
        private final HttpServletRequest request;
        private final LocalDateTime startTime;
        private final HandlerMethod handlerMethod;
        private Object reqBody;
        private Object respBody;
        private LocalDateTime endTime;
        private Exception exception;
        public OperationLogContext(HttpServletRequest request, HandlerMethod handlerMethod) {
            this.request = request;
            this.startTime = LocalDateTime.now();
            this.handlerMethod = handlerMethod;
        }
    }
}
