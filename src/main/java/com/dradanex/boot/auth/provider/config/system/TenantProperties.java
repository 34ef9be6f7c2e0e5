/*
 * Binds properties under the elitesland.tenant prefix to one flag that says whether tenant login
 * is limited.
 */
package com.dradanex.boot.auth.provider.config.system;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户属性配置
 *
 */
@ConfigurationProperties(prefix = "elitesland.tenant")
public class TenantProperties {
    /**
     * 是否限制租户登录
     */
    private boolean limitTenantLogin = true;

    public boolean isLimitTenantLogin() {
        return limitTenantLogin;
    }

    public void setLimitTenantLogin(boolean limitTenantLogin) {
        this.limitTenantLogin = limitTenantLogin;
    }

}
