package com.dradanex.boot.mybatis.common;

/**
 * 自定义拦截器排序
 */
public interface InnerInterceptorOrder {

    /**
     * 租户插件
     */
    int TENANT = 11;

    /**
     * 数据保存填充插件
     */
    int AUTO_FILL = 21;

    /**
     * 数据权限插件
     */
    int DATA_SECURITY = 31;

    /**
     * 逻辑删除
     */
    int LOGIC_DELETE = 41;

    /**
     * 分页插件，放到所有插件之后
     */
    int PAGINATION = 51;

}
