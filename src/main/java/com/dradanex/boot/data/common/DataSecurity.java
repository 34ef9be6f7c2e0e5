package com.dradanex.boot.data.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在Mapper的查询方法上，按当前用户的数据权限过滤查询结果
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSecurity {

    /**
     * 数据权限规则对应的实体类
     *
     * @return 实体类
     */
    Class<?> entityClass();

    /**
     * 实体对应的表在SQL中的别名，为空时取查询中第一个该表
     *
     * @return 表别名
     */
    String tableAlias() default "";
}
