package com.dradanex.cloudt.tenant;

/**
 * 租户service接口封装
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public class TenantClient extends com.dradanex.boot.tenant.client.common.TenantClient {
}
