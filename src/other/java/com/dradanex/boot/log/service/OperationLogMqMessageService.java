package com.dradanex.boot.log.service;

import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;
import com.dradanex.boot.log.model.bo.OperationLogDTO;
import com.dradanex.cloudt.common.base.ApiResult;

/**
 * 操作日志消息服务
 *
 */
public interface OperationLogMqMessageService {

    /**
     * 同步发送操作日志
     *
     * @param operationLogDto 操作日志
     * @return ApiResult<String>
     */
    ApiResult<String> sendSyncOperationLogMqMessage(OperationLogDTO operationLogDto);

    /**
     * 多线程发送操作日志（异步）
     *
     * @param operationLogDto 操作日志
     * @return ApiResult<String>
     */

    ApiResult<String> sendAsyncOperationLogMqMessage(OperationLogDTO operationLogDto);

    /*********================================快速构建********************************************************************************/
    /**
     * 快速构建操作日志对象
     *
     * @param businessType         业务类型
     * @param businessParam        业务参数
     * @param operationType        操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO
     */
    OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, OperationTypeEnum operationType, String operationDescription);

    OperationLogDTO quickNewOperationLogDTO(Enum businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription);

    /**
     * 快速构建操作日志对象
     *
     * @param businessType         业务类型
     * @param businessParam        业务参数
     * @param operationType        操作类型
     * @param operationDescription 操作描述
     * @return OperationLogDTO
     */
    OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, OperationTypeEnum operationType, String operationDescription);

    OperationLogDTO quickNewOperationLogDTO(String businessType, String businessParam, com.dradanex.boot.log.common.OperationTypeEnum operationType, String operationDescription);

}
