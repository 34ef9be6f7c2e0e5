/*
 * Carries the login-specific values of a request log (method, type, terminal and the user detail
 * object, which storage turns into JSON) on top of the inherited base request log fields; Lombok
 * generates chainable setters, getters, toString and an equality that includes the inherited
 * fields.
 */
package com.dradanex.boot.log.model.bo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * <p>
 * 登录日志类
 * </p>
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Accessors(chain = true)
public class LoginLogBO extends BaseRequestLogBO {
    private static final long serialVersionUID = -5125120081035791711L;

    /**
     * 登录方式
     */
    private String loginMethod;

    /**
     * 登录类型
     */
    private String loginType;

    /**
     * 登录终端
     */
    private String terminal;

    /**
     * 登录用户信息
     */
    private Object userDetailObj;

}
