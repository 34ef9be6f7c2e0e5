package com.dradanex.boot.provider;

import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

/**
 * 租户组织数据隔离接口
 *
 */
public interface TenantOrgDataIsolateProvider {
    /**
     * 指定租户组织执行(无租户组织)
     *
     * @param callback 执行内容
     * @param <T>      泛型参数
     */
    <T> T byNoTenantOrg(@NotNull Supplier<T> callback);

    /**
     * 指定租户下指定当前租户组织执行
     *
     * @param callback 执行内容
     * @param <T>      泛型参数
     */
    <T> T byCurrentTenantOrg(@NotNull Supplier<T> callback);

    /**
     * 指定租户下指定租户组织执行
     *
     * @param callback    执行内容
     * @param tenantOrgId 租户组织ID
     * @param <T>         泛型参数
     */
    <T> T byTenantOrg(@NotNull Supplier<T> callback, @NotNull Long tenantOrgId);
}
