package com.dradanex.cloudt.core.tenant.support;

/**
 * 客户端租户上下文ID的实现
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public interface TenantClientProvider extends com.dradanex.boot.provider.TenantClientProvider {
}
