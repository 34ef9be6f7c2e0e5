/*
 * Copies the data-permission switch from the security properties into DataAuthJpaUtil when the
 * bean is initialized, so that static utility can read it without holding the properties.
 */
package com.dradanex.cloudt.core.security.util;

import com.dradanex.boot.security.config.CustomSecurityProperties;

import org.springframework.beans.factory.InitializingBean;

/**
 * 数据权限配置类
 *
 * @deprecated 已弃用
 *
 */
@Deprecated(forRemoval = true, since = "3.2.0")
public class DataAuthConfig implements InitializingBean {

    private final CustomSecurityProperties securityProperties;

    public DataAuthConfig(CustomSecurityProperties securityProperties) {
        this.securityProperties = securityProperties;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after construction, so securityProperties is already set here.
        DataAuthJpaUtil.setDataPermissionEnable(securityProperties.getPermissionDataEnabled());
    }
}
