package com.dradanex.cloudt.system.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色的字段（列）权限
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysDpcRoleApiFieldsDTO extends BaseDataSecurityRuleDTO {
    private static final long serialVersionUID = 6460213785124961523L;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 是否可读
     */
    private Boolean readable;

    /**
     * 是否可写
     */
    private Boolean writeable;

    /**
     * 接口是否返回该字段
     */
    private Boolean fieldApiVisible;
}
