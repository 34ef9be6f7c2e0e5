package com.dradanex.boot.log.operationlog;

import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;

/**
 * 操作日志MQ消息发送服务
 */
public interface OperationLogMqMessageService {

    /**
     * 同步MQ消息
     *
     * @param operationLog 操作日志
     * @return 发送结果
     */
    ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLog);

    /**
     * 异步MQ消息
     *
     * @param operationLog 操作日志
     * @return 发送结果
     */
    ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLog);

    /**
     * 快速生成OperationLogDTO实体
     *
     * @param objectType     对象类型
     * @param objectName     对象名称
     * @param operationType  操作类型
     * @param operationName  操作名称
     * @return 操作日志
     */
    OperationLogDTO quickNewOperationLogDTO(Enum<?> objectType,
                                            String objectName,
                                            OperationTypeEnum operationType,
                                            String operationName);

    /**
     * 快速生成OperationLogDTO实体
     *
     * @param objectType     对象类型
     * @param objectName     对象名称
     * @param operationType  操作类型
     * @param operationName  操作名称
     * @return 操作日志
     */
    OperationLogDTO quickNewOperationLogDTO(String objectType,
                                            String objectName,
                                            OperationTypeEnum operationType,
                                            String operationName);
}
