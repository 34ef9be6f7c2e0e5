package com.dradanex.boot.auth.provider.sso2.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 票据提供者
 *
 *
 */
public interface TicketProvider {

    /**
     * 生成票据，并记录与认证中心的关系
     *
     * @param request    请求
     * @param response   回应
     * @return String
     */
    String generateTicket(HttpServletRequest request, HttpServletResponse response);

    /**
     * 兑换票据内容
     * 该方法应内置认证中的auth接口，允许本系统携带client_id和client_secret访问
     *
     * @param ticket 票据
     * @return Object
     */
    Object exchangeTicket(String ticket);
}
