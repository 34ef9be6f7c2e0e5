package com.dradanex.boot.log.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title: BusinessObject </p>
 * <p>Description: 业务对象描述注解 OpenAPI+ </p>
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Deprecated(since = "3.2.6")
public @interface BusinessObject {

    /**
     * 是否开启
     */
    boolean enabled() default true;

    /**
     * 业务类型 APIPost导入/导出用
     */
    String businessType();

    /**
     * 业务描述 APIPost导入/导出用
     */
    String businessDescription() default "无";

    /**
     * 业务对象详情 操作记录用
     */
    String businessObjectDetails() default "-";

    /**
     * 业务对象领域 操作记录用
     */
    String businessObjectDomain() default "-";

    /**
     * 业务DO信息类，工具生成用
     */
    Class<?> businessDoClass() default Void.class;
}
