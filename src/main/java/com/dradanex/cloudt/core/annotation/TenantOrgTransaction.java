package com.dradanex.cloudt.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 租户机构事务，将在事务前后增加租户机构上下文的持久和恢复
 *
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TenantOrgTransaction {

    /**
     * 单机构租户/专职运营使用此值
     * <br>
     * 如果生效，将加入租户机构上下文，并在事务结束后恢复上下文值
     *
     * @return 是否
     */
    boolean useTenantOrg() default true;

}
