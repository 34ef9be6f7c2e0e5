/*
 * Data-authorisation scope held as sets of organisation, employee and legal-entity ids plus
 * code-path sets. Lombok @Data generates accessors, equals, hashCode and toString over all nine
 * fields.
 */
package com.dradanex.cloudt.core.security.dataauth;

import lombok.Data;

import java.util.Set;

@Data
public class AuthScope {

    /**
     * 授权的组织ID列表
     */
    private Set<Long> buIds;

    private Set<String> buCodePath;

    /**
     * 包括下级组织的组织ID列表
     */
    private Set<Long> childBuIds;

    /**
     * 定制化的组织ID列表
     */
    private Set<Long> customizedBuIds;

    /**
     * 授权的员工ID列表
     */
    private Set<Long> empIds;

    private Set<String> empCodePath;

    /**
     * 包括下级员工的ID列表
     */
    private Set<Long> childEmpIds;

    /**
     * 定制化的员工ID列表
     */
    private Set<Long> customizedEmpIds;

    /**
     * 法人实体ID列表
     */
    private Set<Long> ouIds;

}
