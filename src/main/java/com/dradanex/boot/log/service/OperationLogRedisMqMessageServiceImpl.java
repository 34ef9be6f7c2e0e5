/*
 * Publishes operation-log records as entries of a Redis stream through RedisTemplate, called
 * inside RedisWrapper.apply, either on the calling thread or as a task on the injected
 * TaskExecutor. Both send methods run checkOperationLog first and then share the private
 * sendMessage, which reads the stream-name prefix from the Environment, stamps the DTO with a
 * fresh key and appends it as a stream record. The Enum overloads of quickNewOperationLogDTO check
 * the enum's class name and forward to the String overloads, which leave DTO construction to
 * OperationLogMqMessageDefaultServiceImpl.getOperationLogDTO.
 */
package com.dradanex.boot.log.service;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.boot.util.JSONUtil;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.base.ApiResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.redis.connection.stream.ObjectRecord;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamRecords;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 操作日志消息发送
 *
 */
@SuppressWarnings("rawtypes")
public class OperationLogRedisMqMessageServiceImpl implements OperationLogMqMessageService {

    private static final Logger logger = CloudtBootLoggerFactory.LOG_OPERATION.getLogger(OperationLogRedisMqMessageServiceImpl.class);

    /**
     * Key of the Environment property that holds the stream-name prefix; when it is absent the
     * prefix is empty and records go to the stream YST_OPERATION_LOG_TOPIC.
     */
    private static final String BINDING_PREFIX = "elitesland.log.operation-log.topic.prefix";

    private final Environment environment;

    private final TaskExecutor taskExecutor;

    /**
     * Used only for its stream operations; the record value is the DTO object itself, not a
     * string.
     */
    private final RedisTemplate<String, String> redisTemplate;

    private final RedisWrapper redisWrapper;

    public OperationLogRedisMqMessageServiceImpl(Environment environment,
                                                 TaskExecutor taskExecutor,
                                                 RedisTemplate<String, String> redisTemplate,
                                                 RedisWrapper redisWrapper) {
        this.environment = environment;
        this.taskExecutor = taskExecutor;
        this.redisTemplate = redisTemplate;
        this.redisWrapper = redisWrapper;
    }

    @Override
    public ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        // Exceptions from checkOperationLog or from the append are logged and returned as a failed
        // ApiResult carrying their message; a false return from sendMessage gives a failed result
        // with a fixed message.
        try {
            checkOperationLog(operationLogDTO);
            if (sendMessage(operationLogDTO)) {
                return ApiResult.ok();
            }
            return ApiResult.fail("发送返回失败状态");
        } catch (Exception e) {
            logger.error("操作日志异常：{}  {}", e.getMessage(), operationLogDTO);
            return ApiResult.fail(e.getMessage());
        }
    }

    @Override
    public ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDTO) {
        // Only exceptions from checkOperationLog or from handing the task to taskExecutor reach
        // this catch, because the append runs later on the executor.
        try {
            checkOperationLog(operationLogDTO);
            // The boolean from sendMessage is discarded, so a null RecordId is only logged inside
            // sendMessage; whenComplete sees only exceptions thrown during the send.
            CompletableFuture
                    .runAsync(() -> sendMessage(operationLogDTO), taskExecutor)
                    .whenComplete((r, e) -> {
                        if (null != e) {
                            logger.error("操作日志异常：{}", JSONUtil.toJsonStringIgnoreNull(operationLogDTO), e);
                        }
                    });
            // Returned once the task is submitted, before the record is written, so ok here does
            // not report that the stream received it.
            return ApiResult.ok();
        } catch (Exception e) {
            logger.error("操作日志异常：{}  {}", e.getMessage(), operationLogDTO);
            return ApiResult.fail(e.getMessage());
        }
    }

    private boolean sendMessage(OperationLogDTO operationLogDTO) {
        String topicPrefix = environment.getProperty(BINDING_PREFIX, "");
        // The key is a bare random UUID with no trace id; with prefix "dev_", ext3 becomes
        // "dev_YST_OPERATION_LOG_TOPIC_<uuid>" and ext2 holds just "<uuid>".
        String messageKey = String.valueOf(UUID.randomUUID());
        operationLogDTO.setExt3(topicPrefix + "YST_OPERATION_LOG_TOPIC_" + messageKey);
        // Both fields are set on the caller's DTO before the record is built, so the stored object
        // carries them.
        operationLogDTO.setExt2(messageKey);

        // Targets the stream named prefix plus YST_OPERATION_LOG_TOPIC and lets Redis assign the
        // entry id, so the stream id differs from the UUID kept in ext2.
        ObjectRecord<String, OperationLogDTO> record = StreamRecords.newRecord()
                .in(topicPrefix + "YST_OPERATION_LOG_TOPIC")
                .ofObject(operationLogDTO)
                .withId(RecordId.autoGenerate());

        // Success is judged only by a non-null RecordId from this call; a null is logged as a
        // failure and returned as false.
        RecordId recordId = redisWrapper.apply(() -> redisTemplate.opsForStream().add(record), null);
        boolean isSuccess = recordId != null;
        if (isSuccess) {
            if (logger.isDebugEnabled()) {
                logger.debug("操作日志消息发送：{}-{}--{}", isSuccess, operationLogDTO, recordId);
            }
        } else {
            logger.error("操作日志消息发送失败：{}-{}--{}", isSuccess, operationLogDTO, recordId);
        }
        return isSuccess;
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType,
                                                   String businessParam,
                                                   OperationTypeEnum operationType,
                                                   String operationDescription) {
        // Only the simple class name is compared; a mismatch is logged as an error, but the DTO is
        // still built from businessType.name(). A null businessType throws NullPointerException,
        // since nothing here catches it.
        if (!"BusinessObjectEnum".equals(businessType.getClass().getSimpleName())) {
            logger.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(),
                businessParam,
                operationType,
                operationDescription);
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType,
                                                   String businessParam,
                                                   com.dradanex.boot.log.common.OperationTypeEnum operationType,
                                                   String operationDescription) {
        // Same check as above, but for the OperationTypeEnum from com.dradanex.boot.log.common,
        // forwarding to the String overload that takes that type.
        if (!"BusinessObjectEnum".equals(businessType.getClass().getSimpleName())) {
            logger.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(),
                businessParam,
                operationType,
                operationDescription);
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType,
                                                   String businessParam,
                                                   OperationTypeEnum operationType,
                                                   String operationDescription) {
        // All construction is done by the static helper, which receives the Environment; this
        // class returns its result unchanged.
        OperationLogDTO operationLogDTO = OperationLogMqMessageDefaultServiceImpl.getOperationLogDTO(businessType,
                businessParam,
                operationType,
                operationDescription,
                environment);
        return operationLogDTO;
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType,
                                                   String businessParam,
                                                   com.dradanex.boot.log.common.OperationTypeEnum operationType,
                                                   String operationDescription) {
        OperationLogDTO operationLogDTO = OperationLogMqMessageDefaultServiceImpl.getOperationLogDTO(businessType,
                businessParam,
                operationType,
                operationDescription,
                environment);
        return operationLogDTO;
    }
}
