package com.dradanex.boot.common.annotation.validation;

import com.dradanex.boot.common.annotation.validation.validator.EnumValueValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 校验值是否是枚举的名称
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = EnumValueValidator.class)
public @interface EnumValue {

    /**
     * 枚举类
     */
    Class<? extends Enum<?>> enumClass();

    /**
     * 是否忽略大小写
     */
    boolean ignoreCase() default false;

    String message() default "不支持的枚举值";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
