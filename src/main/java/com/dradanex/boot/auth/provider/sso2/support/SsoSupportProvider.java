package com.dradanex.boot.auth.provider.sso2.support;

import com.dradanex.cloudt.common.base.ApiResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 单点登录API<br/>
 */
public interface SsoSupportProvider {

    /**
     * 生成ticket
     */
    ApiResult<String> generateTicket(HttpServletRequest request, HttpServletResponse response);

}
