package com.dradanex.boot.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * 可使用的远程调用方式存在时生效
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(OnRpcCondition.class)
public @interface ConditionalOnRpc {

    /**
     * 需要Dubbo
     */
    boolean requiredDubbo() default false;

    /**
     * 需要OpenFeign
     */
    boolean requiredOpenFeign() default false;
}
