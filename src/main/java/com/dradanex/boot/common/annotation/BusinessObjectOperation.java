package com.dradanex.boot.common.annotation;

import com.dradanex.boot.common.annotation.businessobject.BusinessParamValueKeyGenerator;
import com.dradanex.boot.common.annotation.businessobject.BusinessParmObjectTypeEnum;
import com.dradanex.boot.common.annotation.businessobject.OperationScopeEnum;
import com.dradanex.boot.common.annotation.businessobject.OperationStateEnum;
import com.dradanex.boot.common.annotation.businessobject.OperationTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务对象操作注解
 *
 */
@Documented
@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface BusinessObjectOperation {
    /**
     * 默认业务对象类型：使用（BusinessObject）注解对象类型
     */
    String BUSINESS_OBJECT_NAME_DEFAULT = "@BusinessObject";

    /**
     * 是否有效
     */
    boolean enabled() default true;

    /**
     * 操作类型
     */
    OperationTypeEnum operationType();

    /**
     * 操作描述
     */
    String operationDescription();

    /**
     * 具体描述
     * 例如：删除用户
     */
    String detail() default "-";

    /**
     * 业务对象类型
     */
    String businessObjectType() default BUSINESS_OBJECT_NAME_DEFAULT;

    /**
     * 操作代码名称
     * 用户控制权限数据
     */
    String operationCode() default "";

    /**
     * 启用数据权限
     */
    boolean dataPermissionEnabled() default false;

    /**
     * 字段级权限自动过滤
     */
    boolean fieldPermissionAutoFilter() default false;

    /**
     * 权限依赖
     * 指向另一个操作编码，当令一个操作权限变更时，本操作权限一并变更
     */
    String permissionRef() default "";

    /**
     * 业务参数
     * 可以使用 SPEL 表达式
     * 参数格式定义规则：REQ、RESP、ARGS 对象参数，必须要指明具体变量名称，使用 REQ.phone，不能直接使用 REQ，RESP
     */
    String businessParam() default "";

    /**
     * 操作范围，权限默认威胁范围
     */
    OperationScopeEnum operationScopeEnum() default OperationScopeEnum.PRIVATE_DOMAIN;

    /**
     * 操作状态
     */
    OperationStateEnum operationStateEnum() default OperationStateEnum.RELEASED;

    /**
     * 是否写入日志
     */
    boolean logEnabled() default true;

    /**
     * 请求参数写入JSON
     * false: 请求参数会使用字符串writeValueAsString的格式写入日志
     * true: 请求参数会使用json对象writeValueAsString的格式写入日志
     */
    boolean argsJsonEnabled() default true;

    /**
     * 响应参数写入JSON
     * false: 响应参数会使用字符串writeValueAsString的格式写入日志
     * true: 响应参数会使用json对象writeValueAsString的格式写入日志
     */
    boolean resultJsonEnabled() default true;

    /**
     * 业务参数对象格式
     */
    BusinessParmObjectTypeEnum businessParamObjectType() default BusinessParmObjectTypeEnum.ALL;

    /**
     * 业务参数键
     */
    String businessParamValueKey() default "";

    /**
     * 业务参数键生成器
     */
    Class<? extends BusinessParamValueKeyGenerator> businessParamValueKeyGenerator() default BusinessParamValueKeyGenerator.class;

    /**
     * 是否允许连续多次操作
     */
    boolean allowRepeatRequest() default true;

    /**
     * 连续操作最小间隔（不限制连续间隔超过该时间就会受频率限制）
     * -1 为不限制
     */
    int repeatIntervalMillis() default -1;

}
