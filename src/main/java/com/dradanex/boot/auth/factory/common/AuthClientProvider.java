package com.dradanex.boot.auth.factory.common;

/**
 * 认证客户端接口
 * 
 * @param <T> 认证配置类型，继承{@link BaseAuthProperty}
 */
public interface AuthClientProvider<T extends BaseAuthProperty>  {

    /**
     * 代码
     *
     * @return 代码
     */
    String code();

    /**
     * 名称
     *
     * @return 名称
     */
    String name();

    /**
     * 认证配置类型类
     *
     * @return 认证配置类
     */
    Class<T> propertyClass();

    /**
     * 认证接口
     *
     * @param authProperty 认证参数
     * @return 认证结果
     */
    AuthResult authenticate(T authProperty);
}
