package com.dradanex.boot.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务对象注解（子）
 *
 */
@Documented
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessObjectSub {

    /**
     * 业务对象类
     *
     * @return businessDoClass
     */
    Class<?> businessDoClass();

    /**
     * 关联字段名称
     *
     * @return relatedField
     */
    String relatedField() default "masId";

    /**
     * 关联的主表字段
     *
     * @return masField
     */
    String masField() default "id";

    /**
     * 关联的字段名称前缀
     *
     * @return fieldNamePrefix
     */
    String fieldNamePrefix() default "";

    /**
     * 关联的字段描述前缀
     *
     * @return fieldDescriptionPrefix
     */
    String fieldDescriptionPrefix() default "";
}
