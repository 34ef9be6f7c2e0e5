package com.dradanex.boot.log.service;

import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.context.ExecutorContextHolder;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;

import org.springframework.util.Assert;

/**
 * <p>
 * 操作日志Topic
 * </p>
 *
 */
public interface OperationLogMqMessageService {

    /**
     * 手工操作，source=“artificial”, "auto"
     *
     */
    public static final String ARTIFICIAL = "artificial";
    /**
     * 自动操作，source=“artificial”, "auto"
     *
     */
    public static final String AUTO = "auto";

    public static final String HEADER_MENU_CODE = "menuCode";
    public static final String SPRING_APPLICATION_NAME = "spring.application.name";
    public static final String HEADER_KEYS = "KEYS";
    public static final String BINDING_NAME = "YST_OPERATION_LOG_TOPIC";

    public static final String BUSINESS_OBJECT_ENUM = "BusinessObjectEnum";
    /**
     * 操作日志Topic同步发送
     * @param operationLogDTO 操作日志
     * @return 消息发送结果
     */
    ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDTO);

    /**
     * 操作日志Topic异步发送
     * @param operationLogDTO 操作日志
     * @return 消息发送结果
     */
    ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDTO);


    /**
     * 快捷创建OperationLogDTO对象
     * @param businessType 业务类型
     * @param businessParam 业务参数
     * @param operationType 操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO OperationLogDTO对象
     */
    OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, OperationTypeEnum operationType, String operationDescription);

    /**
     * 快捷创建OperationLogDTO对象
     *
     * @param businessType         业务类型
     * @param businessParam        业务参数
     * @param operationType        操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO OperationLogDTO对象
     */
    OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription);

    /**
     * 快捷创建OperationLogDTO对象
     * @param businessType 业务类型
     * @param businessParam 业务参数
     * @param operationType 操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO OperationLogDTO对象
     */
    OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription);

    /**
     * 快捷创建OperationLogDTO对象
     *
     * @param businessType         业务类型
     * @param businessParam        业务参数
     * @param operationType        操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO OperationLogDTO对象
     */
    OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription);

    /**
     * 检查operationLogDTO是否有效
     * @param operationLogDTO OperationLogDTO对象
     */
    default void checkOperationLog(OperationLogDTO operationLogDTO) {
        Assert.hasText(operationLogDTO.getBusinessType(), "业务类型为空");
        if (ARTIFICIAL.equals(operationLogDTO.getSource())) {
            Assert.hasText(operationLogDTO.getBusinessParam()
                    , "业务参数为空");
        }
        Assert.hasText(operationLogDTO.getOperationType(), "操作类型为空");
        Assert.hasText(operationLogDTO.getOperationDescription(), "操作描述为空");
        Assert.hasText(operationLogDTO.getOperationTime(), "操作时间为空");

        if (operationLogDTO.getExecutorSource() == null) {
            ExecutorContextHolder.ExecutorContext executor = ExecutorContextHolder.get();
            if (executor != null) {
                operationLogDTO.setExecutorSource(executor.getSource().name());
            }
        }
    }

}
