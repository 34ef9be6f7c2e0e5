package com.dradanex.boot.auth.provider.security.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 注销后的重定向地址
 */
public interface LogoutRedirectHandler {

    /**
     * 确定本次注销后重定向的地址
     *
     * @param request  请求
     * @param response 响应
     * @return 重定向地址，为空时不重定向
     */
    String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response);
}
