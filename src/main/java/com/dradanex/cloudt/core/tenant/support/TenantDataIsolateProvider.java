package com.dradanex.cloudt.core.tenant.support;

/**
 * 租户数据隔离提供者
 * <br>
 * <ul>
 * <li>1. 将租户id和运营商id加入查询条件</li>
 * </ul>
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public interface TenantDataIsolateProvider extends com.dradanex.boot.provider.TenantDataIsolateProvider {
}
