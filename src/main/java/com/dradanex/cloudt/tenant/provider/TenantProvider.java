package com.dradanex.cloudt.tenant.provider;

/**
 * 租户信息提供者
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public interface TenantProvider extends com.dradanex.boot.tenant.client.common.TenantProvider {
}
