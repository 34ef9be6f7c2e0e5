package com.dradanex.cloudt.tenant.util;

/**
 * 租户POST, GET 请求工具
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public class TenantRequestUtil extends com.dradanex.boot.tenant.client.common.TenantRequestUtil {
}
