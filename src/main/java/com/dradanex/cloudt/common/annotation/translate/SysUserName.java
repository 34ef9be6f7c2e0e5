package com.dradanex.cloudt.common.annotation.translate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 系统用户名称翻译注解
 *
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SysUserName {

    /**
     * 用户ID的字段名称
     */
    String userIdField();


    /**
     * 显示用户登录名称,默认不显示
     */
    boolean showUsername() default false;

}
