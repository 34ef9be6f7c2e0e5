package com.dradanex.boot.tenant.client.support.impl;

/**
 * 请求的租户组织，由当前用户的租户组织决定（见{@link com.dradanex.boot.context.TenantOrgContext}），无需解析请求
 */
public final class TenantOrgRequestInterceptor {

    private TenantOrgRequestInterceptor() {
    }
}
