package com.dradanex.cloudt.common.annotation.translate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 系统机构名称翻译
 *
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SysOrgName {

    /**
     * 机构ID的字段名称
     */
    String orgIdField() default "";

    /**
     * 机构CODE的字段名称
     */
    String orgCodeField() default "";

}
