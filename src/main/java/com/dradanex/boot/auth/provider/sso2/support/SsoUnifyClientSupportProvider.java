package com.dradanex.boot.auth.provider.sso2.support;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.cloudt.common.base.ApiResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 认证接口提供者
 *
 */
public interface SsoUnifyClientSupportProvider {

    /**
     * 换取token
     *
     * @param request    请求
     * @param response   返回
     * @return ApiResult<OAuthToken>
     */
    ApiResult<OAuthToken> authenticate(HttpServletRequest request, HttpServletResponse response);

}
