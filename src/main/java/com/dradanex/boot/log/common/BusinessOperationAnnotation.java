package com.dradanex.boot.log.common;

import com.dradanex.boot.log.operationlog.BusinessParmObjectTypeEnum;
import com.dradanex.boot.log.operationlog.OperationTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessOperationAnnotation {

    /**
     * 本次操作所涉及的业务主键. 对应业务维度，系统会根据这个主建自动构建可以查询的表索引
     * 格式如下
     * "uuid1:uuid2:uuid3"   意思是涉及3个业务对象和主键，系统会自动构建 业务类型和主键和操作日志的关系到索引关系表，方便查询时查找业务日志，或业务加上业务明细内容
     * "-" 默认值，表示此次方法调用无对应对象
     * # 表达式：参考StandardEvaluationContext
     * 例如：
     * @BusinessOperationAnnotation(businessParam = "#req.messageuuid")
     * @BusinessOperationAnnotation(businessParam = "-")
     * @BusinessOperationAnnotation(businessParam = "#{arg0?.oid}:#{arg1?.uuid}")
     *
     * 具体定义； 业务类型：业务主键值
     */
    String businessParam() default "-";

    /**
     * @see OperationTypeEnum
     */
    OperationTypeEnum operationType();


    /**
     * 操作描述
     */
    String operationDescription();


    /**
     * 是否记录此方法的操作日志.
     */
    boolean logEnabled() default false;

    /**
     * 方法参数是否需要序列化成JSON. 设置为true时，需要将内容转成JSON，并保存到关联表值中。
     * 1  false 不需要转成json
     * 2  true  转成json，并存储
     */
    boolean argsJsonEnabled() default false;

    /**
     * 方法结果参数是否需要序列化成JSON. 设置为true时，需要将内容转成JSON，并保存到关联表值中。
     * 1  false 不需要转成json
     * 2  true  转成json，并存储
     */
    boolean resultJsonEnabled() default false;

    /*
     * 应用场景 1.某方法对应返回为业务对象时
     */
    BusinessParmObjectTypeEnum businessParamObjectType() default BusinessParmObjectTypeEnum.ALL;

    /*
     * 业务参数值的取值键
     */
    String businessParamValueKey() default "";


}
