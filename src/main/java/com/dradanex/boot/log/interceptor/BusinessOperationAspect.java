/*
 * Wraps methods carrying the operation annotation, times each call and sends an operation-log
 * record through the message service, both after a normal return and after an exception, which is
 * then rethrown. The around advice first checks placement, then decides whether a business type
 * can be resolved and whether logging is on. logOperation and logOperationError build the record
 * through quickNewOperationLogDTO, using the type chosen by getBusinessType, and each catches its
 * own failures so that logging cannot change the business outcome. A second advice only checks
 * where the class-level annotation is used.
 */
package com.dradanex.boot.log.interceptor;

import com.dradanex.boot.log.common.BusinessObject;
import com.dradanex.boot.log.common.BusinessObjectOperation;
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
 * 业务对象操作记录 Aspect
 */
@Aspect
public class BusinessOperationAspect {

    private static final Logger log = LoggerFactory.getLogger(BusinessOperationAspect.class);
    /**
     * Written as the record's source, marking records created by this aspect rather than by
     * explicit calls.
     */
    public static final String AUTO = "auto";
    private final OperationLogMqMessageService operationLogService;
    /**
     * Sentinel value of businessObjectType; while an operation annotation still carries it, the
     * business type must come from the class-level annotation instead.
     */
    public static final String BUSINESS_OBJECT_NAME_DEFAULT = "@BusinessObject";

    public BusinessOperationAspect(OperationLogMqMessageService operationLogService) {
        this.operationLogService = operationLogService;
    }

    /**
     * 匹配所有通过 BusinessOperationAnnotation 注解的方法
     */
    @Around("@annotation(businessObjectOperation)")
    public Object logBusinessOperation(ProceedingJoinPoint joinPoint, BusinessObjectOperation businessObjectOperation) throws Throwable {
        // Only reports misplacement; the call still goes through the checks below.
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            log.error("注解位置异常：{} BusinessOperationAnnotation 规范应用在  @RestController classes的方法中", joinPoint.getTarget().getClass().getName());
        }
        // With the sentinel type and no class annotation there is no business type to use, so the
        // method runs unlogged; otherwise getBusinessType would read from a null class annotation.
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())
                && !joinPoint.getTarget().getClass().isAnnotationPresent(BusinessObject.class)) {
            // 规范限制，BusinessOperationAnnotation 规范应用在  @BusinessObjectAnnotation classes的方法中，
            // 或者 通过 @BusinessOperationAnnotation(businessType= "业务类型") 注解明确业务类型
            log.error("注解异常: 跳过，继续执行业务代码：{} BusinessOperationAnnotation 规范应用在  @BusinessObjectAnnotation classes的方法中", joinPoint.getTarget().getClass().getName());
            return joinPoint.proceed();
        }

        // Null when the class lacks the annotation, which is only reached when the operation
        // annotation names its own type, so getBusinessType never reads it then.
        BusinessObject businessObject = joinPoint.getTarget().getClass().getAnnotation(BusinessObject.class);
        if (businessObjectOperation.logEnabled()) {
            // 记录请求信息
            Instant start = Instant.now();
            // Stays null when argument capture is off, and the record then carries null argument
            // data.
            String argsJson = null;
            if (businessObjectOperation.argsJsonEnabled()) {
                // Serialised before proceeding, so it shows the arguments as they were before the
                // method ran.
                argsJson = this.convertToJson(joinPoint.getArgs());
            }
            Object result;
            // Only Exception is caught; Errors and other Throwables propagate without a log
            // record.
            try {
                result = joinPoint.proceed();
            } catch (Exception e) {
                // Milliseconds from start to failure, e.g. a failure 250 ms after start records
                // 250.
                long timeElapsed = Duration.between(start, Instant.now()).toMillis();
                this.logOperationError(e, argsJson, timeElapsed, businessObject, businessObjectOperation);
                // Rethrown after logging so the caller still sees the original exception.
                throw e;
            }

            long timeElapsed = Duration.between(start, Instant.now()).toMillis();
            this.logOperation(result, argsJson, timeElapsed, businessObject, businessObjectOperation);
            return result;
        } else {
            // With logging disabled the method runs with no timing, serialisation or record.
            return joinPoint.proceed();
        }
    }

    /**
     * 匹配所有通过 BusinessObjectAnnotation 注解的对象
     */
    @Around("@within(businessObjectAnnotation)")
    public Object checkBusinessObjectAnnotation(ProceedingJoinPoint joinPoint, BusinessObject businessObjectAnnotation) throws Throwable {
        // Runs for every method of an annotated class and only warns; the call is never blocked.
        if (!joinPoint.getTarget().getClass().isAnnotationPresent(RestController.class)) {
            log.error("注解位置异常：{} BusinessObjectAnnotation 规范应用在 @RestController classes", joinPoint.getTarget().getClass().getName());
        }

        return joinPoint.proceed();
    }

    /**
     * E.g. businessObjectType "order" yields "order"; the sentinel yields the class annotation's
     * businessType.
     */
    private static String getBusinessType(BusinessObjectOperation businessObjectOperation, BusinessObject businessObject) {
        String businessType;
        if (BUSINESS_OBJECT_NAME_DEFAULT.equals(businessObjectOperation.businessObjectType())) {
            businessType = businessObject.businessType();
        } else {
            businessType = businessObjectOperation.businessObjectType();
        }
        return businessType;
    }

    /**
     * 记录操作记录信息
     */
    private void logOperationError(Exception proceedErr, String argsJson, long timeElapsed, BusinessObject businessObject, BusinessObjectOperation businessObjectOperation) {
        try {
            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = this.operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            // The failure path puts the arguments in the after-data field and the exception text
            // in the before-data field; the success path uses the same fields for arguments and
            // result.
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(proceedErr.toString());
            operationLogDTO.setSource(AUTO);
            operationLogDTO.setSuccess(false);
            operationLogDTO.setExceptionDesc("接口执行异常：" + proceedErr.getMessage());

            // Sending is asynchronous; a failed send is only logged.
            ApiResult<String> apiResult = this.operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            // Any failure while building or sending the record is logged and swallowed, so the
            // caller's rethrow of the original exception is unaffected.
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    /**
     * 记录操作记录信息
     */
    private void logOperation(Object resultData, String argsJson, long timeElapsed, BusinessObject businessObject, BusinessObjectOperation businessObjectOperation) {
        try {

            String resultJson = null;
            if (businessObjectOperation.resultJsonEnabled()) {
                // Done inside the try, so a result that cannot be serialised loses only the log
                // record, not the response.
                resultJson = this.convertToJson(resultData);
            }

            String businessType = getBusinessType(businessObjectOperation, businessObject);
            OperationLogDTO operationLogDTO = this.operationLogService.quickNewOperationLogDTO(businessType,
                    businessObjectOperation.businessParam(),
                    businessObjectOperation.operationType(),
                    businessObjectOperation.operationDescription());
            operationLogDTO.setDelayed(timeElapsed);
            operationLogDTO.setOperationAfterData(argsJson);
            operationLogDTO.setOperationBeforeData(resultJson);
            operationLogDTO.setSource(AUTO);

            // 返回值为 ApiResult 时记录其结果状态与消息
            if (resultData instanceof ApiResult) {
                ApiResult result = (ApiResult) resultData;
                operationLogDTO.setSuccess(result.isSuccess());
                StringBuffer messageBu = new StringBuffer();
                if (result.isSuccess()) {
                    // E.g. a successful result with code 200 and message "ok" gives "200;ok"; a
                    // failed one appends errorMsg and errorNo instead.
                    messageBu.append(result.getCode()).append(";").append(result.getMsg());
                } else {
                    messageBu.append(result.getCode()).append(";").append(result.getErrorMsg()).append(";").append(result.getErrorNo());
                }
                operationLogDTO.setExceptionDesc(messageBu.toString());
            }

            ApiResult<String> apiResult = this.operationLogService.sendAsyncOperationLogMqMessage(operationLogDTO);
            if (!apiResult.isSuccess()) {
                log.error("操作日志：消息发送失败 - {}", apiResult.getErrorMsg());
            }
        } catch (Exception e) {
            log.error("操作日志：记录失败 - {}", e.getMessage(), e);
        }
    }

    private String convertToJson(Object object) {
        return JSONUtil.toJsonString(object);
    }

    /**
     * Reads the annotation from the reflected method only for Spring's method-invocation join
     * point; any other join point type yields null.
     */
    private BusinessObjectOperation obtainAnnotation(ProceedingJoinPoint point) {
        if (point instanceof MethodInvocationProceedingJoinPoint) {
            return ((MethodSignature) point.getSignature()).getMethod().getAnnotation(BusinessObjectOperation.class);
        }
        return null;
    }
}
