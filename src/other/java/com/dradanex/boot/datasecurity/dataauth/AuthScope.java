package com.dradanex.boot.datasecurity.dataauth;

import lombok.Data;

import java.util.Set;

/**
 * 用户 数据权限范围信息
 *
 */
@Deprecated(forRemoval = true, since = "3.2.0")
@Data
public class AuthScope {
    // 行列 规则
    private Set<Long> buIds;                // 用户本级 BU
    private Set<String> buCodePath;         // 用户本级 BU code path 范围
    private Set<Long> childBuIds;           // 用户本级 BU 及下级 BU
    private Set<Long> customizedBuIds;      // 用户本人配置的 BU
    private Set<Long> empIds;               // 用户本人
    private Set<String> empCodePath;        // 用户本人 code path 范围
    private Set<Long> childEmpIds;          // 用户及下级用户
    private Set<Long> customizedEmpIds;     // 用户配置用户
    private Set<Long> ouIds;                // 用户本级 OU
}
