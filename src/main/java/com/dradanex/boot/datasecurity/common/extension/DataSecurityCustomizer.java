package com.dradanex.boot.datasecurity.common.extension;

import java.util.Set;

/**
 * @description: 权限扩展
 **/
public interface DataSecurityCustomizer {
    /**
     * 获取拥有所有权限的角色编码
     * @return 拥有所有权限的角色编码
     */
    Set<String> getRoleCodesOfAllPermission();
}
