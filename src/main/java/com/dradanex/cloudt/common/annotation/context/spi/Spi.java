package com.dradanex.cloudt.common.annotation.context.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SPI接口，指定首选的实现
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Spi {

    /**
     * 首选实现的类名
     */
    String[] primary() default {};

    /**
     * 首选实现的类
     */
    Class<?>[] primaryClass() default {};
}
