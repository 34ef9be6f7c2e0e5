package com.dradanex.boot.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务对象注解
 *
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessObject {

    /**
     * 业务对象类型；推荐格式：serviceId_简短描述
     *
     * @return businessType
     */
    String businessType();

    /**
     * 启用
     *
     * @return enabled
     */
    boolean enabled() default true;

    /**
     * 业务对象描述
     *
     * @return businessDescription
     */
    String businessDescription() default "-";

    /**
     * 业务对象明细属性；推荐格式：json
     * @deprecated
     * @return businessObjectDetails
     * @since 3.3.0
     */
    @Deprecated(since = "3.3.0")
    String businessObjectDetails() default "-";

    /**
     * 归属域
     *
     * @return businessObjectDomain
     */
    String businessObjectDomain() default "";

    /**
     * 类关联
     *
     * @return businessDoClass
     */
    Class<?> businessDoClass() default Void.class;

    /**
     * 业务对象操作【授权码清单】
     *
     * @return refBusinessObjectOperations
     */
    String[] refBusinessObjectOperations() default {};

    /**
     * 是否公共资源
     *
     * @return publicResource
     */
    boolean publicResource() default false;

    /**
     * 支持租户
     *
     * @return true-支持租户;false-不支持租户，即仅支持平台
     */
    boolean supportTenant() default true;

    /**
     * 子业务对象
     *
     * @return BusinessObjectSub[]
     */
    BusinessObjectSub[] subBusinessObject() default {};

}
