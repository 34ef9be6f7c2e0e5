/*
 * Publishes operation-log records to a message topic through DynamicMessageService, either on the
 * calling thread or on the injected TaskExecutor, and builds new OperationLogDTO instances. Both
 * send methods first run checkOperationLog and then share the private sendMessage, which names the
 * topic from a configurable prefix, stamps ext3 on the DTO and reports delivery as a boolean. Any
 * exception from validation or from a synchronous send is logged and returned as a failed
 * ApiResult carrying its message rather than thrown. The quickNew overloads reduce enum business
 * types to their names and hand building to a shared static helper.
 */
package com.dradanex.boot.log.service;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * 操作日志MQ消息服务实现类
 */
public class OperationLogMqMessageServiceImpl implements OperationLogMqMessageService {
    private static final Logger logger = CloudtBootLoggerFactory.LOG_OPERATION.getLogger(OperationLogMqMessageServiceImpl.class);

    /**
     * 人工标识
     */
    public static final String ARTIFICIAL = "artificial";
    public static final String SPRING_APPLICATION_NAME = "spring.application.name";

    /**
     * Sender that receives the full topic name and the built message; its boolean return is the
     * only success signal sendMessage uses.
     */
    private final DynamicMessageService messageService;
    private final Environment environment;
    /**
     * Runs the asynchronous sends; the synchronous path never touches it.
     */
    private final TaskExecutor taskExecutor;

    public OperationLogMqMessageServiceImpl(DynamicMessageService messageService, Environment environment, TaskExecutor taskExecutor) {
        this.messageService = messageService;
        this.environment = environment;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDTO){
        // ok is returned only when sendMessage reports true; a false result yields a failure with
        // a fixed message, while a thrown exception yields a failure carrying that exception's
        // message.
        try {
            //检查参数
            checkOperationLog(operationLogDTO);
            //同步发送消息
            if (sendMessage(operationLogDTO)) {
                return ApiResult.ok();
            } else {
                return ApiResult.fail("发送返回失败状态");
            }
        }catch (Exception e){
            logger.error("操作日志异常：{}  {}",e.getMessage(),operationLogDTO);
            return ApiResult.fail(e.getMessage());
        }
    }

    @Override
    public ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDTO){
        // The ok result only means validation passed and the send was handed to the executor; the
        // boolean from sendMessage is discarded, and anything it throws later happens on the
        // executor thread, outside this try block.
        try {
            //检查参数
            checkOperationLog(operationLogDTO);
            //异步发送
            CompletableFuture.runAsync(() -> this.sendMessage(operationLogDTO), taskExecutor);
            return ApiResult.ok();
        } catch (Exception e) {
            logger.error("操作日志异常：{}  {}", e.getMessage(), operationLogDTO);
            return ApiResult.fail(e.getMessage());
        }
    }

    private boolean sendMessage(OperationLogDTO operationLogDTO){
        // The prefix comes from elitesland.log.topic.prefix and is left out when unset, so the
        // topic is the prefix plus YST_OPERATION_LOG_TOPIC; with prefix dev_ and trace id abc, the
        // key is abc_ followed by a random UUID and ext3 becomes dev_YST_OPERATION_LOG_TOPIC_abc_
        // plus that UUID.
        String topicPrefix = environment.getProperty("elitesland.log.topic.prefix","");
        String messageKey = operationLogDTO.getTraceIdSys() + "_" + UUID.randomUUID();
        // This changes the caller's DTO before sending, so a DTO sent twice carries the ext3 of
        // its latest send.
        operationLogDTO.setExt3(topicPrefix + "YST_OPERATION_LOG_TOPIC_" + messageKey);
        Message<OperationLogDTO> message = MessageBuilder.withPayload(operationLogDTO)
                .setHeader("KEYS", messageKey)
                .build();
        boolean isSuccess = messageService.sendMessage(topicPrefix + "YST_OPERATION_LOG_TOPIC", message);
        if(isSuccess) {
            if(logger.isDebugEnabled()) {
                logger.debug("操作日志消息发送：{}-{}--{}", isSuccess, operationLogDTO, message);
            }
        } else {
            logger.error("操作日志消息发送失败：{}-{}--{}", isSuccess, operationLogDTO, message);
        }
        return isSuccess;
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType,String businessParam, OperationTypeEnum operationType, String operationDescription) {
        // A business enum whose class is not named BusinessObjectEnum is only logged as an error;
        // the DTO is still built from its name, and a null enum throws NullPointerException here.
        if(!"BusinessObjectEnum".equals(businessType.getClass().getSimpleName())){
            logger.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription);
    }
    @Override
    public OperationLogDTO quickNewOperationLogDTO(Enum businessType,String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription){
        if(!"BusinessObjectEnum".equals(businessType.getClass().getSimpleName())){
            logger.error("命名错误，对象类型枚举统一命名：BusinessObjectEnum");
        }
        return quickNewOperationLogDTO(businessType.name(), businessParam, operationType, operationDescription);
    }


    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType,String businessParam, OperationTypeEnum operationType, String operationDescription) {
        OperationLogDTO operationLogDTO = OperationLogMqMessageDefaultServiceImpl.getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
        return operationLogDTO;
    }

    @Override
    public OperationLogDTO quickNewOperationLogDTO(String businessType,String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription){
        OperationLogDTO operationLogDTO = OperationLogMqMessageDefaultServiceImpl.getOperationLogDTO(businessType, businessParam, operationType, operationDescription, environment);
        return operationLogDTO;
    }
}
