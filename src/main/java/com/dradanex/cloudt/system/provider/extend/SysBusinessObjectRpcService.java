package com.dradanex.cloudt.system.provider.extend;

import com.dradanex.boot.model.dto.SysBusinessObjectDTO;
import com.dradanex.boot.model.dto.SysBusinessOperationDTO;
import com.dradanex.cloudt.common.base.ApiResult;

import java.util.List;

/**
 * 管理端（cloudt-system）提供的业务对象服务
 */
public interface SysBusinessObjectRpcService {

    /**
     * 获取所有业务操作
     *
     * @return 业务操作
     */
    ApiResult<List<SysBusinessOperationDTO>> allOperation();

    /**
     * 获取业务对象详情（含参数）
     *
     * @param businessObjectCode 业务对象编码
     * @return 业务对象
     */
    ApiResult<SysBusinessObjectDTO> getBusinessObjectDetail(String businessObjectCode);
}
