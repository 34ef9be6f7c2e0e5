package com.dradanex.boot.auth.provider.sso2.support;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.cloudt.common.base.ApiResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 票据认证接口提供者
 *
 */
public interface SsoClientSupportProvider {

    /**
     * 票据换取token
     *
     * @param request    请求
     * @param response   返回
     * @param ticket     认证票据
     * @return ApiResult<OAuthToken>
     */
    ApiResult<OAuthToken> ticket2Token(HttpServletRequest request, HttpServletResponse response, String ticket);

}
