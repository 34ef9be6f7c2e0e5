package com.dradanex.boot.web.common;

import com.dradanex.boot.web.common.param.SignatureModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口参数签名注解
 * <br/> 标注在api或者controller上，都会生效
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ApiSignature {

    /**
     * 签名模式
     */
    SignatureModel model();

}
