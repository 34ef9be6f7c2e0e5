/*
 * Wraps controller calls with around advice that times the call, optionally serializes its
 * arguments and result to JSON, and sends an operation log record through
 * OperationLogMqMessageService. It handles two annotation families with parallel code: the
 * common.annotation types and the log.common types. Each advice method decides whether to log,
 * calls proceed, then hands the outcome to the matching logOperation or logOperationError
 * overload. Those overloads resolve the business type through getBusinessType, build the DTO and
 * send it. Exceptions raised while building or sending a record are caught and only written to the
 * logger.
 */
package com.dradanex.boot.log.interceptor;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.cloudt.common.base.ApiResult;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务操作相关日志切面
 */
@Aspect
public class BusinessOperationLogAspect {
    /**
     * Used only to report records that could not be built or sent, never to record operations
     * themselves.
     */
    private final static Logger logger = CloudtBootLoggerFactory.LOG_ACCESS.getLogger(BusinessOperationLogAspect.class);
    /**
     * Creates the record skeleton and sends it asynchronously; supplied through the constructor so
     * the aspect can be built with its dependency.
     */
    private final OperationLogMqMessageService operationLogService;

    public BusinessOperationLogAspect(OperationLogMqMessageService operationLogService) {
        this.operationLogService = operationLogService;
    }

    /**
     * The pointcut binds the method's annotation to the parameter, so this advice matches only
     * methods carrying the common.annotation BusinessObjectOperation type.
     */
    @Around(value = "@annotation(businessObjectOperation)")
    public Object logBusinessOperation(ProceedingJoinPoint joinPoint, BusinessObjectOperation businessObjectOperation) throws Throwable {
        // Checks the runtime class of the target object; beans without @RestController run
        // unchanged and produce no log.
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            return joinPoint.proceed();
        }
        // @BusinessObject 方式使用时候必须同时用 @BusinessObject 和 @BusinessObjectOperation 才生效，否则@BusinessObjectOperation 直接使用不会生效
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            // In the default-marker case the business type must come from the class-level
            // @BusinessObject, so without it the call runs unlogged and getBusinessType never
            // reads a null annotation.
            if (!joinPoint.getTarget().getClass().isAnnotationPresent(BusinessObject.class)) {
                return joinPoint.proceed();
            }
        }

        // Can be null when the operation names its own type; getBusinessType then ignores it.
        BusinessObject businessObject = joinPoint.getTarget().getClass().getAnnotation(BusinessObject.class);
        // With logging disabled, no timing or serialization happens at all.
        if (false == businessObjectOperation.logEnabled()) {
            return joinPoint.proceed();
        }
        // The start time is taken before the arguments are serialized, so the recorded delay
        // includes that work: 5 ms of JSON plus a 20 ms call is recorded as about 25 ms.
        Instant start = Instant.now();
        String argsJson = null;
        // When disabled, argsJson stays null and is stored as null in the record.
        if (businessObjectOperation.argsJsonEnabled()) {
            argsJson = convertToJson(joinPoint.getArgs());
        }
        try {
            Object result = joinPoint.proceed();
            // Elapsed time is taken before the record is built, so building and sending the log
            // are not counted.
            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            logOperation(result,argsJson,timeElapsed,businessObject,businessObjectOperation);

            return result;
        } catch (Exception e) {
            // Only Exception is caught here; an Error passes through with no log record.
            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            logOperationError(e,argsJson,timeElapsed,businessObject,businessObjectOperation);

            // The same exception object is rethrown after logging, so callers see the original
            // failure.
            throw e;
        }
    }

    /**
     * Parameter binding limits this advice to methods carrying the log.common
     * BusinessObjectOperation type; the steps mirror logBusinessOperation.
     */
    @Around(value = "@annotation(businessObjectOperation)")
    public Object logBusinessOperationCompatible(ProceedingJoinPoint joinPoint, com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation) throws Throwable {
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            return joinPoint.proceed();
        }
        // @BusinessObject 方式使用时候必须同时用 @BusinessObject 和 @BusinessObjectOperation 才生效，否则@BusinessObjectOperation 直接使用不会生效
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            // Same rule as the other advice, but checked against the log.common BusinessObject
            // type.
            if (!joinPoint.getTarget().getClass().isAnnotationPresent(com.dradanex.boot.log.common.BusinessObject.class)) {
                return joinPoint.proceed();
            }
        }

        com.dradanex.boot.log.common.BusinessObject businessObject = joinPoint.getTarget().getClass().getAnnotation(com.dradanex.boot.log.common.BusinessObject.class);
        if (false == businessObjectOperation.logEnabled()) {
            return joinPoint.proceed();
        }
        Instant start = Instant.now();
        String argsJson = null;
        if (businessObjectOperation.argsJsonEnabled()) {
            argsJson = convertToJson(joinPoint.getArgs());
        }

        try {
            Object result = joinPoint.proceed();
            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            // Resolves to the log.common overload, because the annotation parameters have those
            // types.
            logOperation(result,argsJson,timeElapsed,businessObject,businessObjectOperation);
            return result;
        } catch (Exception e) {
            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            // A failure to log is swallowed inside the call, so the rethrow below always happens.
            logOperationError(e,argsJson,timeElapsed,businessObject,businessObjectOperation);

            throw e;
        }
    }

    /**
     * With the default marker, the type is taken from the class annotation; any other value is
     * used directly. For example, an operation type of ORDER gives ORDER whatever the class says.
     */
    private static String getBusinessType(BusinessObjectOperation businessObjectOperation, BusinessObject businessObject) {
        String businessType;
        // 兼容两种用法
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            businessType = businessObject.businessType();
        } else {
            businessType = businessObjectOperation.businessObjectType();
        }
        return businessType;
    }
    /**
     * Mirror of the overload above for the log.common annotation types.
     */
    private static String getBusinessType(com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation, com.dradanex.boot.log.common.BusinessObject businessObject) {
        String businessType;
        // 兼容两种用法
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            businessType = businessObject.businessType();
        } else {
            businessType = businessObjectOperation.businessObjectType();
        }
        return businessType;
    }

    /**
     * Builds a failure record: the argument JSON goes into operationAfterData, the exception's
     * toString into operationBeforeData, success is set to false, and the message is prefixed in
     * exceptionDesc.
     */
    private void logOperationError(Exception proceedErr, String argsJson, long timeElapsed, BusinessObject businessObject, BusinessObjectOperation businessObjectOperation) {
        try {
            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType, businessObjectOperation.businessParam(), businessObjectOperation.operationType(), businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(proceedErr.toString());
            operationLogDTO.setSource("auto");
            operationLogDTO.setSuccess(false);
            operationLogDTO.setExceptionDesc("接口执行异常：" + proceedErr.getMessage());

            // An unsuccessful send result is only logged; nothing is retried or thrown.
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (false == apiResult.isSuccess()) {
                logger.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            // Catching here keeps a logging failure from replacing the business exception that the
            // advice rethrows afterwards.
            logger.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Mirror of the overload above, taking the log.common annotation types.
     */
    private void logOperationError(Exception proceedErr, String argsJson, long timeElapsed, com.dradanex.boot.log.common.BusinessObject businessObject, com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation) {
        try {
            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType, businessObjectOperation.businessParam(), businessObjectOperation.operationType(), businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(proceedErr.toString());
            operationLogDTO.setSource("auto");
            operationLogDTO.setSuccess(false);
            operationLogDTO.setExceptionDesc("接口执行异常：" + proceedErr.getMessage());

            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (false == apiResult.isSuccess()) {
                logger.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            logger.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Builds the success-path record: the argument JSON goes into operationAfterData and the
     * result JSON into operationBeforeData.
     */
    private void logOperation(Object resultData, String argsJson, long timeElapsed, BusinessObject businessObject, BusinessObjectOperation businessObjectOperation) {
        try {
            String resultJson = null;
            // Result serialization sits inside the try, so a result that cannot be serialized
            // loses only its log record, not the method's return value.
            if (businessObjectOperation.resultJsonEnabled()) {
                resultJson = convertToJson(resultData);
            }

            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType, businessObjectOperation.businessParam(), businessObjectOperation.operationType(), businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(resultJson);
            operationLogDTO.setSource("auto");
            // Only ApiResult results set success and exceptionDesc; any other return type keeps
            // whatever values quickNewOperationLogDTO gave.
            if (resultData instanceof ApiResult<?>) {
                ApiResult<?> result = (ApiResult<?>) resultData;
                operationLogDTO.setSuccess(result.isSuccess());
                // A success is recorded as code;msg, and a failure as code;errorMsg;errorNo, for
                // example 500;timeout;E1.
                StringBuffer messageBu = new StringBuffer();
                if (result.isSuccess()) {
                    messageBu.append(result.getCode()).append(";").append(result.getMsg());
                } else {
                    messageBu.append(result.getCode()).append(";").append(result.getErrorMsg()).append(";").append(result.getErrorNo());
                }
                operationLogDTO.setExceptionDesc(messageBu.toString());
            }

            // The send's ApiResult is inspected, and a failed send is logged instead of thrown.
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (false == apiResult.isSuccess()) {
                logger.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            logger.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Mirror of the overload above for the log.common annotation types, with the same field
     * mapping and ApiResult handling.
     */
    private void logOperation(Object resultData, String argsJson, long timeElapsed, com.dradanex.boot.log.common.BusinessObject businessObject, com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation) {
        try {
            String resultJson = null;
            if (businessObjectOperation.resultJsonEnabled()) {
                resultJson = convertToJson(resultData);
            }

            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType, businessObjectOperation.businessParam(), businessObjectOperation.operationType(), businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(resultJson);
            operationLogDTO.setSource("auto");
            if (resultData instanceof ApiResult<?>) {
                ApiResult<?> result = (ApiResult<?>) resultData;
                operationLogDTO.setSuccess(result.isSuccess());
                StringBuffer messageBu = new StringBuffer();
                if (result.isSuccess()) {
                    messageBu.append(result.getCode()).append(";").append(result.getMsg());
                } else {
                    messageBu.append(result.getCode()).append(";").append(result.getErrorMsg()).append(";").append(result.getErrorNo());
                }
                operationLogDTO.setExceptionDesc(messageBu.toString());
            }

            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (false == apiResult.isSuccess()) {
                logger.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            logger.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Arguments and results are both serialized through this one method, which delegates to
     * JSONUtil.toJsonString.
     */
    private String convertToJson(Object object) {
        return JSONUtil.toJsonString(object);
    }

    /**
     * Reads the common.annotation BusinessObjectOperation from the signature's Method by
     * reflection, only when the join point is Spring's MethodInvocationProceedingJoinPoint;
     * otherwise it returns null.
     */
    private BusinessObjectOperation obtainAnnotation(ProceedingJoinPoint point) {
        Signature signature = point.getSignature();
        if (point instanceof MethodInvocationProceedingJoinPoint) {
            MethodSignature enhanceSignature = (MethodSignature) signature;
            Method targetMethod = enhanceSignature.getMethod();
            return targetMethod.getAnnotation(BusinessObjectOperation.class);
        }

        return null;
    }

    /**
     * Marker value: when an operation's businessObjectType equals it, the business type is taken
     * from the class-level BusinessObject annotation.
     */
    public static final String BUSINESS_OBJECT_NAME_DEFAULT = "@BusinessObject";
}
