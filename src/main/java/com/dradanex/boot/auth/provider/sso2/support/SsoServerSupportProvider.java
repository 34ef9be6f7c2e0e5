package com.dradanex.boot.auth.provider.sso2.support;

import com.dradanex.cloudt.common.base.ApiResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

/**
 * 单点登录的支持接口
 *
 */
public interface SsoServerSupportProvider {

    /**
     * 生成票据
     *
     * @param request    请求
     * @param response   返回
     * @return ApiResult<String>
     */
    ApiResult<String> generateTicket(HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取当前登录用户的信息
     *
     * @param request    请求
     * @param response   返回
     * @return ApiResult<Object>
     */
    ApiResult<Object> getUserDetail(HttpServletRequest request, HttpServletResponse response);

    /**
     * 票据转换到令牌
     *
     * @param ticket    票据
     * @return ApiResult<String>
     */
    ApiResult<String> ticketToToken(@NotBlank String ticket);

}
