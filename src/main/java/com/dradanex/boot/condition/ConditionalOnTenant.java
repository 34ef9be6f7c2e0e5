package com.dradanex.boot.condition;

import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * 启用了租户时生效（elitesland.tenant.client.isolate-strategy 不为空且不是NONE）
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(OnTenantCondition.class)
public @interface ConditionalOnTenant {

    /**
     * 限定的隔离策略，为空时不限定
     */
    TenantIsolateStrategy[] isolateStrategy() default {};
}
