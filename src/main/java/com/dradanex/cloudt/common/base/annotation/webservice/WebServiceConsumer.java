package com.dradanex.cloudt.common.base.annotation.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebService客户端注解，标注的接口生成调用远程服务的Bean
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WebServiceConsumer {

    /**
     * Bean名称，默认为接口全名加WsProxy
     */
    String beanName() default "";

    /**
     * 服务端是否是Java实现：是则使用静态代理，否则根据WSDL动态调用
     */
    boolean javaServer() default true;

    /**
     * 服务地址的配置键，见elitesland.webservice.consumer-addresses
     */
    String addressKey() default "";

    /**
     * 服务地址，未配置addressKey时使用
     */
    String address() default "";
}
