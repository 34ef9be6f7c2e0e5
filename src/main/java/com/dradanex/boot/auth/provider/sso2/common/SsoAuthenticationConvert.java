package com.dradanex.boot.auth.provider.sso2.common;

import com.dradanex.boot.auth.provider.security.grant.InternalAuthenticationGranter;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

/**
 * 单点登录转换接口
 *
 */
public interface SsoAuthenticationConvert {

    /**
     * 支持的类型
     * SsoTypeEnum和自定义的中的一种
     *
     * @return SsoTypeEnum
     */
    @NotNull
    SsoTypeEnum supportType();

    /**
     * 属性的类型
     * 属性必须继承于：SsoConvertProperty
     *
     * @return Class
     */
    @NotNull
    <T extends SsoConvertProperty> Class<T> propertyType();


    /**
     * 返回认证令牌实体
     *
     * @param request 请求
     * @return InternalAuthenticationToken
     */
    @Nullable
    <T extends SsoConvertProperty> InternalAuthenticationGranter.InternalAuthenticationToken convert(@NotNull HttpServletRequest request,
                                                                       HttpServletResponse response, T properties);
}
