/*
 * Builds operation-log records from the current request, login user, clock and trace context, then
 * publishes them to a message binding either on the caller's thread or on a task executor. The
 * four quick-build overloads reduce an enum business type to its constant name and pass to one of
 * two static factories, which differ only in the operation-type enum they accept and how they find
 * the current request. Both send paths validate required fields first; sendMessage then builds the
 * destination from a configured prefix plus a fixed binding name and hands the message to
 * DynamicMessageService. Sending also writes the full message key into the record's ext3 field.
 */
package com.dradanex.boot.log.service;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>Title: OperationLogMessageService</p>
 * <p>Description: 操作日志消息服务</p>
 *
 */
public class OperationLogMqMessageServiceImpl implements OperationLogMqMessageService {

    private static final Logger log = LoggerFactory.getLogger(OperationLogMqMessageServiceImpl.class);

    /**
     * 其他方式新增数据
     */
    public static final String ARTIFICIAL = "artificial";


    /**
     * Publishes the built message; its boolean result is what decides success for the synchronous
     * send.
     */
    private final DynamicMessageService messageService;
    private final Environment environment;

    /**
     * 外层线程池，用于异步调用接口发送消息
     */
    private final TaskExecutor taskExecutor;

    /**
     * 绑定名称
     */
    private final String BINDING_NAME = "YST_OPERATION_LOG_TOPIC";


    /**
     * Property key for a prefix put before BINDING_NAME; if the property is absent, the prefix is
     * empty and the destination is just BINDING_NAME.
     */
    private static final String BINDING_PREFIX = "elitesland.log.operation-log.topic.prefix";

    private static final String SPRING_APPLICATION_NAME = "spring.application.name";

    /**
     * Incoming request header whose value becomes the record's menu code.
     */
    private static final String HEADER_MENU_CODE = "menuCode";

    /**
     * 标准枚举命名
     */
    private static final String BUSINESS_OBJECT_ENUM = "BusinessObjectEnum";

    public OperationLogMqMessageServiceImpl(DynamicMessageService messageService,
                                            Environment environment,
                                            TaskExecutor taskExecutor) {
        this.messageService = messageService;
        this.environment = environment;
        this.taskExecutor = taskExecutor;
    }


    @Override
    public ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        // Validation errors (IllegalArgumentException from Assert) and send exceptions both become
        // a failed result carrying the exception message, while a false return from the bridge
        // gets a fixed failure message.
        try {
            checkOperationLog(operationLogDTO);
            if (sendMessage(operationLogDTO)) {
                return ApiResult.ok();
            }
            return ApiResult.fail("发送返回失败状态");
        } catch (Exception e) {
            log.error("消息发送失败异常：", e);
            return ApiResult.fail(e.getMessage());
        }
    }


    @Override
    public ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        try {
            // Only validation runs on the caller, so a missing field is still reported
            // synchronously as a failed result.
            checkOperationLog(operationLogDTO);
            //实际上执行为主线程快速执行，实际发送由另一线程异步发送（线程池）
            CompletableFuture.runAsync(() -> sendMessage(operationLogDTO), taskExecutor);
            // ok here means only that validation passed and the task was submitted; the returned
            // future is not kept, so the delivery outcome shows up only in sendMessage's logs. The
            // record is changed (ext3) on the executor thread, so callers should not reuse it
            // after this call.
            return ApiResult.ok();
        } catch (Exception e) {
            // Only the message is logged here, not the stack trace.
            log.error(e.getMessage());
            return ApiResult.fail(e.getMessage());
        }
    }

    /**
     * 消息Key请求头
     */
    String HEADER_KEYS = "KEYS";

    /**
     * 发送消息
     *
     * @param operationLogDTO operationLogDTO
     * @return boolean
     */
    private boolean sendMessage(OperationLogDTO operationLogDTO) {
        // Example: with the property set to "dev_", the destination is
        // "dev_YST_OPERATION_LOG_TOPIC".
        String topicPrefix = environment.getProperty(BINDING_PREFIX, "");
        // The key is the system trace id, an underscore and a random UUID, such as "abc_<uuid>",
        // and it is "null_<uuid>" when no trace id was captured. ext3 then holds destination,
        // underscore and key, such as "dev_YST_OPERATION_LOG_TOPIC_abc_<uuid>".
        String messageKey = operationLogDTO.getTraceIdSys() + "_" + UUID.randomUUID();

        //设置实际发送的KEY
        operationLogDTO.setExt3(topicPrefix + BINDING_NAME + "_" + messageKey);

        // The same key goes into the KEYS header, so ext3 and the header can be matched to each
        // other.
        Message<OperationLogDTO> message = MessageBuilder
            .withPayload(operationLogDTO)
            .setHeader(HEADER_KEYS, messageKey)
            .build();

        // The destination is built the same way as the ext3 prefix, so ext3 always starts with the
        // topic that was actually used.
        boolean isSuccess = messageService.sendMessage(topicPrefix + BINDING_NAME, message);
        if (isSuccess) {
            // The guard skips formatting the record and message when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("操作日志消息发送：{}-{}--{}", isSuccess, operationLogDTO, message);
            }
        } else {
            log.error("操作日志消息发送失败：{}-{}--{}", isSuccess, operationLogDTO, message);
        }
        return isSuccess;
    }


    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType,
                                                   String businessParam,
                                                   OperationTypeEnum operationType,
                                                   String operationDescription) {
        // Checks only the simple class name of the enum; a different name just logs an error, and
        // the constant's name() still becomes the business type. A null businessType throws
        // NullPointerException here.
        if (!BUSINESS_OBJECT_ENUM.equals(businessType.getClass().getSimpleName())) {
            log.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription);
    }

    /**
     * Same as the overload above but with the log.common operation-type enum, which routes to the
     * second static factory.
     */
    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription) {
        if (!BUSINESS_OBJECT_ENUM.equals(businessType.getClass().getSimpleName())) {
            log.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription);
    }

    /**
     * Passes the injected Environment so the static factory can read the application name.
     */
    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription) {
        OperationLogDTO operationLogDTO = getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
        return operationLogDTO;
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription) {
        OperationLogDTO operationLogDTO = getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
        return operationLogDTO;
    }

    /**
     * Static so it can be used without an instance; it reads request, security context, MDC and
     * trace context from the calling thread, so it must run on the thread that handles the
     * request, or it fills placeholders. Source is always ARTIFICIAL and success always true;
     * callers change these afterwards if needed.
     */
    public static OperationLogDTO getOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription, Environment environment) {
        OperationLogDTO operationLogDTO = OperationLogDTO.builder().build();
        operationLogDTO.setSource(ARTIFICIAL);//非自动日志
        operationLogDTO.setBusinessParam(businessParam);//业务参数
        operationLogDTO.setBusinessType(businessType);//业务类型
        operationLogDTO.setSuccess(true);//是否操作成功：成功
        operationLogDTO.setOperationType(operationType.name());
        operationLogDTO.setOperationTypeName(operationType.getDescription());
        operationLogDTO.setOperationDescription(operationDescription);//操作描述
        operationLogDTO.setAppName(environment.getProperty(SPRING_APPLICATION_NAME));//应用名称
        HttpServletRequest request = HttpServletUtil.currentRequest();
        // Without a bound request the placeholder text is used and the operation IP stays unset.
        if (HttpServletUtil.currentRequest() != null) {
            operationLogDTO.setMenuCode(request.getHeader(HEADER_MENU_CODE));//菜单名称编码
            operationLogDTO.setRequestUrl(request.getRequestURI());//请求地址
            operationLogDTO.setRequestMethod(request.getMethod());//请求动作
            operationLogDTO.setOperationIp(HttpServletUtil.currentClientIp());//操作IP
        } else {
            operationLogDTO.setMenuCode("无菜单");//菜单名称编码
            operationLogDTO.setRequestUrl("非HTTP请求");//请求地址
            operationLogDTO.setRequestMethod("非HTTP请求");//请求动作
            log.info("HttpServletRequest Null");
        }


        //用户信息
        operationLogDTO.setToken(SecurityContextUtil.currentToken());
        // With no logged-in user, user id 0 and tenant -1 mark an anonymous operation.
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user != null) {
            operationLogDTO.setOperationUserName(user.getUsername());//操作人账号
            operationLogDTO.setOperationUserId(user.getUserId());//操作人ID
            // A user without a tenant also gets tenant -1, matching the anonymous case.
            operationLogDTO.setTenantId(user.getTenantId() == null ? -1L : user.getTenantId().longValue());//租户ID
            operationLogDTO.setOperationName(user.getUser().getLastName());//操作人姓名
        } else {
            operationLogDTO.setOperationUserName("无登录人");//操作人账号
            operationLogDTO.setOperationUserId(0L);//操作人ID
            operationLogDTO.setTenantId(-1L);//租户ID
            operationLogDTO.setOperationName("无登录人");//操作人姓名
            log.info("SecurityContextUtil.currentUser Null {}", operationLogDTO);
        }

        DateTime now = DateUtil.date();
        // Formatted to millisecond precision; this non-blank time is what checkOperationLog
        // requires.
        String formattedNow = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS");
        operationLogDTO.setOperationTime(formattedNow);//操作时间

        // Read from the logging MDC of the current thread; it is null if nothing put it there, and
        // it also becomes the first part of the message key.
        operationLogDTO.setTraceIdSys(MDC.get("cloudt_traceId"));//系统链路ID
        // External trace id from the SkyWalking toolkit, kept alongside the system trace id.
        operationLogDTO.setTraceIdExt(TraceContext.traceId());//外部链路ID
        return operationLogDTO;
    }

    /**
     * Same fields and placeholders as the factory above, but the request comes from Spring's
     * RequestContextHolder, and the operation type comes from the log.common enum.
     */
    public static OperationLogDTO getOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription, Environment environment) {
        OperationLogDTO operationLogDTO = OperationLogDTO.builder().build();
        operationLogDTO.setSource(ARTIFICIAL);//非自动日志
        operationLogDTO.setBusinessParam(businessParam);//业务参数
        operationLogDTO.setBusinessType(businessType);//业务类型
        operationLogDTO.setSuccess(true);//是否操作成功：成功
        operationLogDTO.setOperationType(operationType.name());
        operationLogDTO.setOperationTypeName(operationType.getDescription());
        operationLogDTO.setOperationDescription(operationDescription);//操作描述
        operationLogDTO.setAppName(environment.getProperty(SPRING_APPLICATION_NAME));//应用名称
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Non-servlet request attributes, or none at all, give a null request and take the
        // placeholder branch.
        HttpServletRequest request = requestAttributes instanceof ServletRequestAttributes
                ? ((ServletRequestAttributes) requestAttributes).getRequest() : null;
        if (request != null) {
            operationLogDTO.setMenuCode(request.getHeader(HEADER_MENU_CODE));//菜单名称编码
            operationLogDTO.setRequestUrl(request.getRequestURI());//请求地址
            operationLogDTO.setRequestMethod(request.getMethod());//请求动作
            operationLogDTO.setOperationIp(HttpServletUtil.currentClientIp());//操作IP
        } else {
            operationLogDTO.setMenuCode("无菜单");//菜单名称编码
            operationLogDTO.setRequestUrl("非HTTP请求");//请求地址
            operationLogDTO.setRequestMethod("非HTTP请求");//请求动作
            log.info("HttpServletRequest Null");
        }


        //用户信息
        operationLogDTO.setToken(SecurityContextUtil.currentToken());
        GeneralUserDetails user = SecurityContextUtil.currentUser();
        if (user != null) {
            operationLogDTO.setOperationUserName(user.getUsername());//操作人账号
            operationLogDTO.setOperationUserId(user.getUserId());//操作人ID
            operationLogDTO.setTenantId(user.getTenantId() == null ? -1L : user.getTenantId().longValue());//租户ID
            operationLogDTO.setOperationName(user.getUser().getLastName());//操作人姓名
        } else {
            operationLogDTO.setOperationUserName("无登录人");//操作人账号
            operationLogDTO.setOperationUserId(0L);//操作人ID
            operationLogDTO.setTenantId(-1L);//租户ID
            operationLogDTO.setOperationName("无登录人");//操作人姓名
            log.info("SecurityContextUtil.currentUser Null {}", operationLogDTO);
        }

        DateTime now = DateUtil.date();
        String formattedNow = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS");
        operationLogDTO.setOperationTime(formattedNow);//操作时间

        operationLogDTO.setTraceIdSys(MDC.get("cloudt_traceId"));//系统链路ID
        operationLogDTO.setTraceIdExt(TraceContext.traceId());//外部链路ID
        return operationLogDTO;
    }

    /**
     * Assert.hasText rejects null, empty or whitespace-only values with IllegalArgumentException;
     * the checks run in order, so only the first missing field is reported. App name, user and
     * ext3 are not checked.
     */
    private void checkOperationLog(OperationLogDTO operationLogDTO) {
        Assert.hasText(operationLogDTO.getBusinessType(), "业务类型为空");
        Assert.hasText(operationLogDTO.getBusinessParam(), "业务参数为空");
        Assert.hasText(operationLogDTO.getOperationType(), "操作类型为空");
        Assert.hasText(operationLogDTO.getOperationDescription(), "操作描述为空");
        Assert.hasText(operationLogDTO.getOperationTime(), "操作时间为空");
    }


}
