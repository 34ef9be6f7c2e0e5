package com.dradanex.boot.log.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title: BusinessObjectOperation </p>
 * <p>Description: 业务对象操作描述 OpenAPI </p>
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Deprecated(since = "3.2.6")
public @interface BusinessObjectOperation {

    /**
     * 操作类型
     */
    OperationTypeEnum operationType();

    /**
     * 操作描述 APIPost接口文档导入用
     */
    String operationDescription();

    /**
     * 操作详情 操作记录用
     */
    String operationDetails() default "-";

    /**
     * 业务入参 操作记录用，格式: alias1|desc1-v1,alias2|desc2-v2
     */
    String businessParam() default "-";

    /**
     * 操作范围 APIPost导入/导出用
     */
    OperationScopeEnum operationScopeEnum() default OperationScopeEnum.PRIVATE_DOMAIN;

    /**
     * 操作状态 APIPost导入/导出用
     */
    OperationStateEnum operationStateEnum() default OperationStateEnum.RELEASED;

    /**
     * 是否需要记录日志 操作记录用
     */
    boolean logEnabled() default false;

    /**
     * 是否需要记录参数Json内容
     */
    boolean argsJsonEnabled() default false;

    /**
     * 是否需要记录结果Json内容
     */
    boolean resultJsonEnabled() default false;

    /**
     * 业务对象，多个用","分隔开
     */
    String businessObjectType() default "@BusinessObject";

    /**
     * 业务参数对象类型——操作记录用 默认ALL: 记录所有的入参
     * */
    BusinessParmObjectTypeEnum businessParamObjectType() default BusinessParmObjectTypeEnum.ALL;

    /**
     * 需要获取业务参数对象类型的属性valueKey ——操作记录用
     * */
    String businessParamValueKey() default "";

}
