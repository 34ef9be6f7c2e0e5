package com.dradanex.boot.datasecurity.dataauth;

import lombok.Data;

import java.util.Set;

/**
 * @description: 权限限定范围
 **/
@Data
@Deprecated(forRemoval = true, since = "3.2.0")
public class AuthScope {

    /* BG组织范围 */
    /**
     * BG组织机构ID
     */
    private Set<Long> buIds;
    /**
     * BG组织机构编码Path
     */
    private Set<String> buCodePath;
    /**
     * 下级BG组织机构ID
     */
    private Set<Long> childBuIds;
    /**
     * 定制的BG组织机构ID
     */
    private Set<Long> customizedBuIds;

    /* 人员范围 */
    /**
     * 人员ID
     */
    private Set<Long> empIds;
    /**
     * 人员组织编码Path
     */
    private Set<String> empCodePath;
    /**
     * 下级人员ID
     */
    private Set<Long> childEmpIds;
    /**
     * 定制的人员ID
     */
    private Set<Long> customizedEmpIds;

    /**
     * 授权BU
     */
    private Set<Long> ouIds;
}
