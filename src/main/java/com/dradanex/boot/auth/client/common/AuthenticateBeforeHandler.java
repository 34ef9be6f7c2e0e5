package com.dradanex.boot.auth.client.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录认证前的处理，在请求参数转换为认证信息之后、认证之前调用
 */
public interface AuthenticateBeforeHandler {

    /**
     * 认证前处理
     *
     * @param request  请求
     * @param response 响应
     */
    void handle(HttpServletRequest request, HttpServletResponse response);
}
