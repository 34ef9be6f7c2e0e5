/*
 * Builds operation-log records from the current thread's context, and in this default form
 * declines to send them: both send methods only log the record and return an ok result saying
 * operation logging is switched off. The four quickNewOperationLogDTO overloads take either an
 * enum business type (converted with name()) or a string one, plus one of two OperationTypeEnum
 * types. Each delegates to the matching static getOperationLogDTO with the injected Environment. A
 * builder fills fixed fields, then request details when a servlet request is bound, then user
 * details when a security user exists, and finally a timestamp and two trace IDs.
 */
package com.dradanex.boot.log.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import javax.servlet.http.HttpServletRequest;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.MDC;
import org.springframework.core.env.Environment;

/**
 * <p>
 * 操作日志Topic - 默认实现类
 * </p>
 *
 */
public class OperationLogMqMessageDefaultServiceImpl implements OperationLogMqMessageService {

    private final static Logger logger = CloudtBootLoggerFactory.LOG_OPERATION.getLogger(OperationLogMqMessageDefaultServiceImpl.class);

    /**
     * Used only to read spring.application.name into the appName of each built record.
     */
    private final Environment environment;

    public OperationLogMqMessageDefaultServiceImpl(Environment environment) {
        this.environment = environment;
    }

    /**
     * Returns ok without sending anything, and does not run checkOperationLog, so an incomplete
     * record also gets a success result.
     */
    @Override
    public ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        logger.info("操作日志配置关闭，不发送日志: {}", operationLogDTO);
        return ApiResult.ok("操作日志配置关闭，不发送日志");
    }

    /**
     * Behaves like the synchronous variant: no background work starts and the record is only
     * logged.
     */
    @Override
    public ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        logger.info("操作日志配置关闭，不发送日志: {}", operationLogDTO);
        return ApiResult.ok("操作日志配置关闭，不发送日志");
    }

    /**
     * Calling businessType.name() means a null enum throws NullPointerException before delegation,
     * and the constant's declared name becomes the business type rather than its toString.
     */
    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, OperationTypeEnum operationType, String operationDescription) {
        return getOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription, environment);
    }

    /**
     * Selecting the log.common OperationTypeEnum routes to the builder that also fills
     * executorSource.
     */
    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription) {
        return getOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription, environment);
    }


    /**
     * String business types pass through as given; null or blank values are not rejected here,
     * only by checkOperationLog if a caller runs it.
     */
    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription) {
        return getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription) {
        return getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
    }


    /**
     * Builder for the annotation-package OperationTypeEnum. It never sets executorSource; that
     * field stays null unless checkOperationLog later fills it from ExecutorContextHolder. A null
     * operationType throws at name().
     */
    public static OperationLogDTO getOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription, Environment environment) {
        OperationLogDTO operationLogDTO = OperationLogDTO.builder().build();
        // Source is always ARTIFICIAL and success always true, so checkOperationLog will demand a
        // non-blank businessParam for these records.
        operationLogDTO.setSource(ARTIFICIAL);
        operationLogDTO.setBusinessParam(businessParam);
        operationLogDTO.setBusinessType(businessType);
        operationLogDTO.setSuccess(true);
        operationLogDTO.setOperationType(operationType.name());
        operationLogDTO.setOperationTypeName(operationType.getDescription());
        operationLogDTO.setOperationDescription(operationDescription);
        operationLogDTO.setAppName(environment.getProperty(SPRING_APPLICATION_NAME));

        // 请求信息
        HttpServletRequest request = HttpServletUtil.currentRequest();

        // With no bound request, placeholder text fills the menu code, URL and method, and
        // operationIp stays unset.
        if (HttpServletUtil.currentRequest() != null) {
            // The servlet getHeader returns null when the menuCode header is absent, so menuCode
            // can be null even inside a request.
            operationLogDTO.setMenuCode(request.getHeader(HEADER_MENU_CODE));
            operationLogDTO.setRequestUrl(request.getRequestURI());
            operationLogDTO.setRequestMethod(request.getMethod());
            operationLogDTO.setOperationIp(HttpServletUtil.currentClientIp());
        } else {
            operationLogDTO.setMenuCode("无菜单");
            operationLogDTO.setRequestUrl("非HTTP请求");
            operationLogDTO.setRequestMethod("非HTTP请求");
            logger.info("HttpServletRequest Null");
        }

        // 用户信息
        operationLogDTO.setToken(SecurityContextUtil.currentToken());
        // The token is set whether or not a user exists. Without a user, the fallback values are
        // name "-", user ID 0 and tenant -1.
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        // A user whose tenant ID is null gets the same -1 tenant as the no-user branch; a tenant
        // of 7 stays 7.
        if (user != null) {
            operationLogDTO.setOperationUserName(user.getUsername());
            operationLogDTO.setOperationUserId(user.getUserId());
            // 租户ID
            operationLogDTO.setTenantId(user.getTenantId() == null ? -1 : user.getTenantId());
            operationLogDTO.setOperationName(user.getUser().getLastName());
        } else {
            // 默认值
            operationLogDTO.setOperationUserName("-");
            operationLogDTO.setOperationUserId(0L);
            //租户ID
            operationLogDTO.setTenantId(-1L);
            operationLogDTO.setOperationName("-");
            // Logs the partly built DTO so the fallback values can be seen.
            logger.info("SecurityContextUtil.currentUser Null {}", operationLogDTO);
        }

        // The timestamp is taken when the record is built, with millisecond precision, so the
        // non-blank operationTime check in checkOperationLog always passes.
        DateTime now = DateUtil.date();
        String formattedNow = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS");
        operationLogDTO.setOperationTime(formattedNow);
        // traceIdSys uses the same MDC key as the cloudt trace provider, and traceIdExt uses the
        // same source as the SkyWalking provider.
        operationLogDTO.setTraceIdSys(MDC.get("cloudt_traceId"));
        operationLogDTO.setTraceIdExt(TraceContext.traceId());

        return operationLogDTO;
    }

    /**
     * Follows the same steps as the other builder, with three differences: the null check uses the
     * request already fetched, the no-user log line leaves out the DTO, and executorSource is
     * filled here.
     */
    public  static OperationLogDTO getOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription, Environment environment) {
        OperationLogDTO operationLogDTO = OperationLogDTO.builder().build();
        operationLogDTO.setSource(ARTIFICIAL);
        operationLogDTO.setBusinessParam(businessParam);
        operationLogDTO.setBusinessType(businessType);
        operationLogDTO.setSuccess(true);
        operationLogDTO.setOperationType(operationType.name());
        operationLogDTO.setOperationTypeName(operationType.getDescription());
        operationLogDTO.setOperationDescription(operationDescription);
        operationLogDTO.setAppName(environment.getProperty(SPRING_APPLICATION_NAME));

        // 请求信息
        HttpServletRequest request = HttpServletUtil.currentRequest();

        if (request != null) {
            operationLogDTO.setMenuCode(request.getHeader(HEADER_MENU_CODE));
            operationLogDTO.setRequestUrl(request.getRequestURI());
            operationLogDTO.setRequestMethod(request.getMethod());
            operationLogDTO.setOperationIp(HttpServletUtil.currentClientIp());
        } else {
            operationLogDTO.setMenuCode("无菜单");
            operationLogDTO.setRequestUrl("非HTTP请求");
            operationLogDTO.setRequestMethod("非HTTP请求");
            logger.info("HttpServletRequest Null");
        }

        // 用户信息
        operationLogDTO.setToken(SecurityContextUtil.currentToken());
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user != null) {
            operationLogDTO.setOperationUserName(user.getUsername());
            operationLogDTO.setOperationUserId(user.getUserId());
            // 租户ID
            operationLogDTO.setTenantId(user.getTenantId() == null ? -1 : user.getTenantId());
            operationLogDTO.setOperationName(user.getUser().getLastName());
        } else {
            // 默认值
            operationLogDTO.setOperationUserName("-");
            operationLogDTO.setOperationUserId(0L);
            //租户ID
            operationLogDTO.setTenantId(-1L);
            operationLogDTO.setOperationName("-");
            logger.info("SecurityContextUtil.currentUser Null");
        }

        DateTime now = DateUtil.date();
        String formattedNow = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS");
        operationLogDTO.setOperationTime(formattedNow);
        operationLogDTO.setTraceIdSys(MDC.get("cloudt_traceId"));
        operationLogDTO.setTraceIdExt(TraceContext.traceId());

        // When an executor context is present, its source enum name is recorded; otherwise the
        // field stays null for checkOperationLog to try again later.
        ExecutorContextHolder.ExecutorContext executor = ExecutorContextHolder.get();
        if (executor != null) {
            operationLogDTO.setExecutorSource(executor.getSource().name());
        }

        return operationLogDTO;
    }
}
