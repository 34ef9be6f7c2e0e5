package com.dradanex.cloudt.system.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 用户的行、列数据权限
 */
@Data
public class SysDprRoleApiRowColumnRuleDTO implements Serializable {
    private static final long serialVersionUID = -4386152287010946311L;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 租户ID
     */
    private Long tenantId;

    /**
     * 租户组织ID
     */
    private Long tenantOrgId;

    /**
     * 角色ID
     */
    private List<Long> roelIdList;

    /**
     * 角色编码
     */
    private List<String> roleCodeList;

    /**
     * 行数据权限规则
     */
    private List<SysDprRoleApiDataRuleListQueryDTO> sysDprRoleApiDataRuleListQueryDTO;

    /**
     * 字段权限
     */
    private List<SysDpcRoleApiFieldsDTO> sysDpcRoleApiFieldsDTOList;
}
