/*
 * Wraps controller methods that carry an operation annotation, times each call and sends an
 * operation-log record through the queue service, while the method's own result or exception
 * passes back unchanged. There are two parallel paths, one per pair of annotation types (the
 * common-package pair and the log-package pair), and each advice reaches its own getBusinessType,
 * logOperation and logOperationError overloads through the argument types. Each advice checks
 * placement and then the log switch, serializes the arguments before proceeding, and afterwards
 * records a success entry or an error entry. Failures while building or sending a record are
 * caught inside the log helpers and only written to the logger.
 */
package com.dradanex.boot.log.interceptor;

import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.boot.log.service.OperationLogMqMessageService;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.cloudt.common.base.ApiResult;

import java.time.Duration;
import java.time.Instant;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.web.bind.annotation.RestController;

/**
 * description: 操作日志切面
 */
@Aspect
public class BusinessOperationLogAspect {

    /**
     * Receives placement errors and failed record sends; recording problems surface only here and
     * never in the intercepted call.
     */
    private static final Logger log = LoggerFactory.getLogger(BusinessOperationLogAspect.class);

    // 自动化识别
    public static final String AUTO = "auto";

    // 异步日志服务
    private final OperationLogMqMessageService operationLogService;

    // 业务对象类型默认值：取类上 @BusinessObject 的业务类型
    public static final String BUSINESS_OBJECT_NAME_DEFAULT = "@BusinessObject";

    /**
     * The service is the only state this aspect holds, and every advice call on every thread
     * shares it.
     */
    public BusinessOperationLogAspect(OperationLogMqMessageService operationLogService) {
        this.operationLogService = operationLogService;
    }

    /**
     * 业务操作日志切面
     * @param joinPoint 切点
     * @param businessObjectOperation 注解对象
     * @return 执行方法结果
     */
    @Around("@annotation(businessObjectOperation)")
    public Object logBusinessOperation(ProceedingJoinPoint joinPoint, BusinessObjectOperation businessObjectOperation)
            throws Throwable {
        // 验证    是否 应用在RestController的方法上
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            // The check reads the target object's class, so an annotated method in a class without
            // @RestController runs normally but produces no record.
            log.error("注解位置异常：{} BusinessOperationAnnotation 规范应用在  @RestController classes的方法中",
                    joinPoint.getTarget().getClass().getName());
            // The method runs without timing and without a record.
            return joinPoint.proceed();
        }
        // 业务对象类型为默认值时，类上须有 @BusinessObject
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            // When the operation annotation's type equals the marker string, getBusinessType later
            // reads the type from the class-level @BusinessObject, so without this check that call
            // would fail on a null annotation.
            if (!joinPoint.getTarget().getClass().isAnnotationPresent(BusinessObject.class)) {
                log.error("注解异常: 跳过，继续执行业务代码：{} BusinessOperationAnnotation 规范应用在" +
                        "  @BusinessObjectAnnotation classes的方法中", joinPoint.getTarget().getClass().getName());
                return joinPoint.proceed();
            }
        }

        // 业务对象
        BusinessObject businessObject = joinPoint.getTarget().getClass().getAnnotation(BusinessObject.class);
        // 判定开关
        if (businessObjectOperation.logEnabled()) {
            // 异常错误日志记录捕获 ，会输出栈错误
            Instant start = Instant.now();
            // 参数信息
            String argsJson = null;
            // The arguments are serialized before proceeding, so the record shows them as passed
            // in, not as the method may have changed them.
            if (businessObjectOperation.argsJsonEnabled()) {
                argsJson = this.convertToJson(joinPoint.getArgs());
            }
            // Only Exception subclasses reach the catch below and get an error record; any other
            // Throwable propagates with no record.
            try {
                // 执行方法
                Object result = joinPoint.proceed();
                // 记录耗时
                Instant finish = Instant.now();
                // The start time is taken before the arguments are serialized, so the elapsed time
                // includes that work, e.g. 3 ms of serialization plus a 40 ms method gives 43.
                long timeElapsed = Duration.between(start, finish).toMillis();
                // 记录操作日志
                this.logOperation(result, argsJson, timeElapsed, businessObject, businessObjectOperation);
                // logOperation catches its own failures, so the result is returned even if the
                // record could not be sent.
                return result;
            } catch (Exception e) {
                // 记录耗时
                Instant finish = Instant.now();
                long timeElapsed = Duration.between(start, finish).toMillis();
                // 记录异常日志
                this.logOperationError(e, argsJson, timeElapsed, businessObject, businessObjectOperation);
                // The same exception is rethrown after recording, so the caller sees the original
                // failure.
                throw e;
            }
        }
        // When logEnabled is false, the method runs with no timing, serialization or record.
        return joinPoint.proceed();
    }

    /**
     * 业务操作日志切面
     * @param joinPoint 切点
     * @param businessObjectOperation 注解对象
     * @return 执行方法结果
     */
    @Around("@annotation(businessObjectOperation)")
    public Object logBusinessOperationCompatible(ProceedingJoinPoint joinPoint,
                                                 com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation)
            throws Throwable {
        // 验证    是否 应用在RestController的方法上
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            // The same pointcut expression binds the annotation by parameter type, so this advice
            // matches only methods that carry the log-package annotation, and its steps mirror the
            // advice above.
            log.error("注解位置异常：{} BusinessOperationAnnotation 规范应用在  @RestController classes的方法中",
                    joinPoint.getTarget().getClass().getName());
            return joinPoint.proceed();
        }
        // 业务对象类型为默认值时，类上须有 @BusinessObject
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            // The class check uses the log-package BusinessObject, the one that the matching
            // getBusinessType overload reads.
            if (!joinPoint.getTarget().getClass()
                    .isAnnotationPresent(com.dradanex.boot.log.common.BusinessObject.class)) {
                log.error("注解异常: 跳过，继续执行业务代码：{} BusinessOperationAnnotation 规范应用在" +
                        "  @BusinessObjectAnnotation classes的方法中", joinPoint.getTarget().getClass().getName());
                return joinPoint.proceed();
            }
        }

        // 业务对象
        com.dradanex.boot.log.common.BusinessObject businessObject = joinPoint.getTarget().getClass()
                .getAnnotation(com.dradanex.boot.log.common.BusinessObject.class);
        // 判定开关
        if (businessObjectOperation.logEnabled()) {
            // 异常错误日志记录捕获 ，会输出栈错误
            Instant start = Instant.now();
            // 参数信息
            String argsJson = null;
            if (businessObjectOperation.argsJsonEnabled()) {
                // All JSON goes through the shared convertToJson, the same as in the other advice.
                argsJson = this.convertToJson(joinPoint.getArgs());
            }
            try {
                // 执行方法
                Object result = joinPoint.proceed();
                // 记录耗时
                Instant finish = Instant.now();
                long timeElapsed = Duration.between(start, finish).toMillis();
                // 记录操作日志
                this.logOperation(result, argsJson, timeElapsed, businessObject, businessObjectOperation);
                return result;
            } catch (Exception e) {
                // 记录耗时
                Instant finish = Instant.now();
                long timeElapsed = Duration.between(start, finish).toMillis();
                // 记录异常日志
                this.logOperationError(e, argsJson, timeElapsed, businessObject, businessObjectOperation);
                // The original exception is rethrown after recording.
                throw e;
            }
        }
        return joinPoint.proceed();
    }


    /**
     * Picks the business type: the marker string means the class-level businessType, and any other
     * value is used as given, e.g. "order" stays "order". The marker case needs a non-null
     * businessObject, which the advice ensures before it calls.
     */
    private static String getBusinessType(BusinessObjectOperation businessObjectOperation, BusinessObject businessObject) {
        // refer ： BusinessObjectOperation.businessObjectType()
        String businessType;
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            businessType = businessObject.businessType();
        } else {
            businessType = businessObjectOperation.businessObjectType();
        }
        return businessType;
    }

    /**
     * The same rule for the log-package annotation pair; the callers pass that pair, so overload
     * resolution reaches this version.
     */
    private static String getBusinessType(com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation,
                                          com.dradanex.boot.log.common.BusinessObject businessObject) {
        // refer ： BusinessObjectOperation.businessObjectType()
        String businessType;
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            businessType = businessObject.businessType();
        } else {
            businessType = businessObjectOperation.businessObjectType();
        }
        return businessType;
    }

    /**
     * Builds the failure record: the arguments JSON goes into the after-data field and the
     * exception's toString into the before-data field, with success set to false.
     */
    private void logOperationError(Exception proceedErr, String argsJson, long timeElapsed, BusinessObject businessObject,
                                   BusinessObjectOperation businessObjectOperation) {
        try {
            //参考 BusinessObjectOperation.businessObjectType()
            String businessType = getBusinessType(businessObjectOperation, businessObject);
            // The service creates the base record from the annotation's type, parameter, operation
            // type and description; the fields set below are then filled in on top of it.
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(proceedErr.toString());
            operationLogDTO.setSource(AUTO);
            operationLogDTO.setSuccess(false);
            // If the exception has no message, string concatenation puts the text "null" after the
            // prefix.
            operationLogDTO.setExceptionDesc("接口执行异常：" + proceedErr.getMessage());
            // A send that the service reports as failed is only logged; the caller still gets the
            // original exception.
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            // Any exception while building or sending is logged with its stack trace and not
            // rethrown, so it can't replace the exception the advice is about to rethrow.
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);

        }
    }

    /**
     * Mirrors the overload above for the log-package annotation types, and the fields are set the
     * same way.
     */
    private void logOperationError(Exception proceedErr, String argsJson, long timeElapsed,
                                   com.dradanex.boot.log.common.BusinessObject businessObject,
                                   com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation) {
        try {
            //参考 BusinessObjectOperation.businessObjectType()
            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(proceedErr.toString());
            operationLogDTO.setSource(AUTO);
            operationLogDTO.setSuccess(false);
            operationLogDTO.setExceptionDesc("接口执行异常：" + proceedErr.getMessage());
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);

        }
    }

    /**
     * Builds the success record. The result is serialized only when resultJsonEnabled is set;
     * otherwise the before-data field stays null.
     */
    private void logOperation(Object resultData, String argsJson, long timeElapsed, BusinessObject businessObject,
                              BusinessObjectOperation businessObjectOperation) {
        try {
            // 返回值Json化
            String resultJson = null;
            // The result is serialized after the method has returned, so it reflects the final
            // returned object.
            if (businessObjectOperation.resultJsonEnabled()) {
                resultJson = this.convertToJson(resultData);
            }
            //参考 BusinessObjectOperation.businessObjectType()
            String businessType = getBusinessType(businessObjectOperation, businessObject);

            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            // The arguments JSON is stored as after-data and the result JSON as before-data, the
            // same layout as in the error path.
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(resultJson);
            operationLogDTO.setSource(AUTO);
            // Only ApiResult returns set the success flag and description; for any other return
            // type, both stay as the service's quick-new builder left them.
            if (resultData instanceof ApiResult) {
                ApiResult result = (ApiResult) resultData;
                operationLogDTO.setSuccess(result.isSuccess());
                StringBuffer messageBu = new StringBuffer();
                // A successful result gives "code;msg", e.g. "200;ok", and a failed one gives
                // "code;errorMsg;errorNo", e.g. "500;bad input;E1".
                if (result.isSuccess()) {
                    messageBu.append(result.getCode()).append(";").append(result.getMsg());
                } else {
                    messageBu.append(result.getCode()).append(";").append(result.getErrorMsg()).append(";").
                            append(result.getErrorNo());
                }
                operationLogDTO.setExceptionDesc(messageBu.toString());
            }
            // A failed send is only logged, so the method's result is still returned to the
            // caller.
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            // Serialization or send errors stop here, so the return path in the advice is not
            // affected.
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Mirrors the overload above for the log-package annotation types, with the same ApiResult
     * handling.
     */
    private void logOperation(Object resultData, String argsJson, long timeElapsed,
                              com.dradanex.boot.log.common.BusinessObject businessObject,
                              com.dradanex.boot.log.common.BusinessObjectOperation businessObjectOperation) {
        try {
            // 返回值Json化
            String resultJson = null;
            if (businessObjectOperation.resultJsonEnabled()) {
                resultJson = this.convertToJson(resultData);
            }
            //参考 BusinessObjectOperation.businessObjectType()
            String businessType = getBusinessType(businessObjectOperation, businessObject);

            OperationLogDTO operationLogDTO = operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(resultJson);
            operationLogDTO.setSource(AUTO);
            // The same ApiResult check applies here, so non-ApiResult returns carry no success
            // flag set by this method.
            if (resultData instanceof ApiResult) {
                ApiResult result = (ApiResult) resultData;
                operationLogDTO.setSuccess(result.isSuccess());
                StringBuffer messageBu = new StringBuffer();
                if (result.isSuccess()) {
                    messageBu.append(result.getCode()).append(";").append(result.getMsg());
                } else {
                    messageBu.append(result.getCode()).append(";").append(result.getErrorMsg()).append(";").
                            append(result.getErrorNo());
                }
                operationLogDTO.setExceptionDesc(messageBu.toString());
            }
            ApiResult<String> apiResult = operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * Used for both the argument array and the return value, so both records share one JSON
     * format.
     */
    private String convertToJson(Object object) {
        return JSONUtil.toJsonString(object);
    }

    /**
     * Reads the common-package operation annotation from the intercepted method itself, not from
     * the advice binding; it returns null for any join point that is not Spring's
     * method-invocation kind.
     */
    private BusinessObjectOperation obtainAnnotation(ProceedingJoinPoint point) {
        if (point instanceof MethodInvocationProceedingJoinPoint) {
            // The cast relies on the join point being a method execution, which the instanceof
            // check above ensures for Spring's proxy join points.
            MethodSignature signature = (MethodSignature) point.getSignature();
            BusinessObjectOperation annotation = signature.getMethod().getAnnotation(BusinessObjectOperation.class);
            return annotation;
        }
        return null;
    }

}
