package com.dradanex.cloudt.system.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 数据权限规则的公共部分：所属角色、权限类型及其匹配的菜单、业务对象和接口
 */
@Data
public class BaseDataSecurityRuleDTO implements Serializable {
    private static final long serialVersionUID = 3181062570385930164L;

    /**
     * 角色编码
     */
    private String roleCode;

    /**
     * 权限类型，见 {@link com.dradanex.cloudt.system.constant.DataPermissionType}，为空时为旧版规则
     */
    private String permissionType;

    /**
     * 菜单编码
     */
    private String menusCode;

    /**
     * 业务对象编码
     */
    private String businessObjectCode;

    /**
     * 接口权限编码（业务操作编码）
     */
    private String apiPermissionCode;

    /**
     * 接口请求方式
     */
    private String apiPermissionRequestType;

    /**
     * 接口路径
     */
    private String apiPermissionPath;
}
