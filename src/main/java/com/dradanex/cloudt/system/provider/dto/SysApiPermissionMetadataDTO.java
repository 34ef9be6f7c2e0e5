package com.dradanex.cloudt.system.provider.dto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * 接口权限元数据：接口及可访问的角色
 */
@Data
public class SysApiPermissionMetadataDTO implements Serializable {
    private static final long serialVersionUID = 4426937424926424575L;

    /**
     * 接口地址
     */
    private String uri;

    /**
     * 请求方式，为空时不限
     */
    private String method;

    /**
     * 可访问的角色编码（不含角色前缀），为空时拒绝访问
     */
    private Set<String> roleCodes;
}
