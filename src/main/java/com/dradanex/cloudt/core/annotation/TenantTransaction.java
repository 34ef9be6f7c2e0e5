package com.dradanex.cloudt.core.annotation;

import com.dradanex.cloudt.core.annotation.common.TenantIsolateType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 租户要求的事务, 在使用Spring {@link org.springframework.transaction.annotation.Transactional}的
 * 同时需要使用该注解
 * <ul>
 *     <li>1. 如果期望支持自动设置操作机构，需要设置 使用支持操作机构 {@link #supportOperation()} 值为 true</li>
 *     <li>2. 如果期望支持隔离租户，无论自动设置操作机构任何值，只要设置租户要求 {@link #tenantRequired()} 值为
 *     true之后，将在事务开始前自动设置租户机构上下文，并在事务结束后移除租户机构上下文</li>
 *     <li>3. {@link #isolateType()} 值仅在开启 使用支持操作机构值 或者设置租户要求值 才有效</li>
 * </ul>
 *
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TenantTransaction {

    /**
     * 支持操作机构
     * <br>
     * 在事务开始前自动设置操作人机构，并在事务结束后移除操作人机构上下文
     *
     * @return 默认false
     */
    boolean supportOperation() default false;

    /**
     * 租户要求
     * <br>
     * 如果租户相关数据需要支持隔离，则需要设置为true
     * <br>
     * 如果生效，将加入租户机构上下文。租户上下文及其操作人上下文将分别在事务结束后恢复
     *
     * @return 默认false
     */
    boolean tenantRequired() default false;

    /**
     * 隔离类型
     * <br>
     * 值仅在开启 {@link #supportOperation()} 或设置 {@link #tenantRequired()} 才有效
     *
     * @return 隔离类型
     */
    TenantIsolateType isolateType() default TenantIsolateType.TENANT;
}
