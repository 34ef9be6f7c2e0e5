package com.dradanex.boot.provider;

import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.function.Supplier;

/**
 * 租户数据隔离接口
 *
 */
public interface TenantDataIsolateProvider {

    /**
     * 不限制租户的方式调用
     *
     * @param supplier 调用方法
     * @param <T>      泛型实体
     * @return 返回数据
     */
    <T> T byNone(Supplier<T> supplier);

    /**
     * 默认租户直接调用
     *
     * @param supplier 调用方法
     * @param <T>      泛型实体
     * @return 返回数据
     */
    <T> T byDefaultDirectly(Supplier<T> supplier);

    /**
     * 指定租户直接调用
     *
     * @param supplier 调用方法
     * @param tenant   指定租户
     * @param <T>      泛型实体
     * @return 返回数据
     */
    <T> T byTenantDirectly(Supplier<T> supplier, SysTenantDTO tenant);

    /**
     * 指定租户直接调用
     *
     * @param supplier 调用方法
     * @param tenantId 指定租户ID
     * @param <T>      泛型实体
     * @return 返回数据
     */
    <T> T byTenantDirectly(Supplier<T> supplier, Long tenantId);

    /**
     * 指定租户直接调用
     *
     * @param supplier   调用方法
     * @param tenantCode 指定租户编码
     * @param <T>        泛型实体
     * @return 返回数据
     */
    <T> T byTenantDirectly(Supplier<T> supplier, String tenantCode);

    /**
     * 指定用户模式调用会查询用户租户的数据
     *
     * @param supplier 调用方法
     * @param user     指定用户
     * @param <T>      泛型实体
     * @return 返回数据
     */
    <T> T byTenantUser(Supplier<T> supplier, SysUserDTO user);

    /**
     * 按照指定用户的模式调用
     *
     * @param supplier 调用方法
     * @param user     指定用户
     * @param <T>      返回数据
     * @return 返回数据
     */
    <T> T byTenant(Supplier<T> supplier, SysUserDTO user);

    /**
     * 改变租户 默认智能判断是否已处于租户下
     *
     * @param supplier 调用方法
     * @param <T>      返回数据
     * @return 返回数据
     */
    <T> T byTenantAuto(Supplier<T> supplier);

    /**
     * 对所有租户执行
     *
     * @param callback 执行内容
     * @param <T>      泛型参数
     */
    <T> void byAllTenant(Supplier<T> callback);
}
