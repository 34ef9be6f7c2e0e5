package com.dradanex.boot.wrapper;

/**
 * Redis访问封装
 */
public interface RedisWrapper extends BaseCallbackWrapper {

    /**
     * 切换为租户redis
     */
    String TENANT = "tenantRedisWrapper";


}
