package com.dradanex.boot.auth.provider.sso2.support.convert.properties;

import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;
import com.dradanex.boot.common.ParamIn;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.springframework.http.HttpMethod;

/**
 * 票据方式单点登录的属性：以票据调用外部的用户信息接口
 */
@Getter
@Setter
public class TicketSsoConvertProperty extends SsoConvertProperty {
    private static final long serialVersionUID = 3829468218017420625L;

    /**
     * 调用用户信息接口时票据的参数名
     */
    private String ticketParamName = "ticket";

    /**
     * 用户信息接口
     */
    private String userInfoEndpoint;

    /**
     * 用户信息接口的请求方式
     */
    private HttpMethod userInfoMethod = HttpMethod.GET;

    /**
     * 票据参数的位置
     */
    private ParamIn userInfoParamIn = ParamIn.QUERY;

    /**
     * 响应中账号的路径，为空时整个响应为账号
     */
    private String userInfoParamPath;

    /**
     * 调用用户信息接口的附加参数
     */
    private Map<String, Object> userInfoAttributeMap = new HashMap<>();
}
