package com.dradanex.boot.log.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一旦加入了本注解, 其字段和结果都可以被记录为业务对象，并被记录到日志系统的业务中
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessObjectAnnotation {
    /**
     * 是否启用功能.
     */
    boolean enabled() default true;

    /**
     * 业务类型. 表示此对象在日志系统中的日志分类 格式场景.具体规则用户自己定义，本平台不限制此规则，只要不重复即可。
     * 例如
     * @BusinessObjectAnnotation(businessType = "gateway.sms.domain.SlnSendMessage")
     */
    String businessType();

    /**
     * 业务描述. 表示此对象在日志系统中的日志描述 具体规则用户自己定义，本平台不限制此规则，只要不重复即可。
     * 例如
     * @BusinessObjectAnnotation(businessDescription = "Sln短信发送明细")
     */
    String businessDescription() default "无";
}
