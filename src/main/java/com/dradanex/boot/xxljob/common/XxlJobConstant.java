package com.dradanex.boot.xxljob.common;

/**
 * xxl-job 常量
 *
 */
public interface XxlJobConstant {

    /**
     * 租户参数
     */
    String PARAM_TENANT_CODE = "tenantCode";

    /**
     * 无租户标识
     */
    String PARAM_TENANT_CODE_NONE = "-1";
}
