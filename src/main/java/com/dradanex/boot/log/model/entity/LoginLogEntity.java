/*
 * Maps the login log to the sys_login_log table. It adds login method, login type, terminal and a
 * masked user detail large object to the request columns inherited from the base class. The table
 * declares indexes on the inherited requestTime, userId, username and platformCode columns, so
 * lookups by time, user or platform can use them. Lombok generates getters, and setters that
 * return this class, for the four added fields only.
 */
package com.dradanex.boot.log.model.entity;

import com.dradanex.cloudt.common.annotation.Comment;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.Column;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * <p>
 * 登录日志
 * </p>
 *
 */
@Table(name = "sys_login_log",
        indexes = {
                @Index(name = "idx_login_log_reqtime", columnList = "requestTime"),
                @Index(name = "idx_login_log_userid", columnList = "userId"),
                @Index(name = "idx_login_log_user", columnList = "username"),
                @Index(name = "idx_login_log_platform", columnList = "platformCode")
        }
)
@Comment("登录日志")
@Getter
@Setter
@Accessors(chain = true)
public class LoginLogEntity extends BaseRequestLogEntity {
    // Its own serialization id, separate from the base class's value.
    private static final long serialVersionUID = -5125120081035791711L;
    /**
     * 登录方式，（INNER-内部登录、OAUTH2-OAuth2授权登录、SSO-单点登录）
     */
    @Comment("登录方式，（INNER-内部登录、OAUTH2-OAuth2授权登录、SSO-单点登录）")
    @Column
    private String loginMethod;

    /**
     * 登录类型，（password-账号密码登录、mobile_pwd-手机号密码登录、mobile_sms-手机号短信登录，wx_minapp-微信小程序登录，account_pwd-通用账号登录）
     */
    @Comment("登录类型，（password-账号密码登录、mobile_pwd-手机号密码登录、mobile_sms-手机号短信登录，wx_minapp-微信小程序登录，account_pwd-通用账号登录）")
    @Column
    private String loginType;

    /**
     * 登录终端，（BACKEND-管理端、APP-APP端、APPLET-小程序）
     */
    @Comment("登录终端，（BACKEND-管理端、APP-APP端、APPLET-小程序）")
    @Column
    private String terminal;

    /**
     * 用户详细信息，脱敏的相关参数，JSON格式（支持配置是否记录）
     */
    @Comment("用户详细信息，脱敏的相关参数，JSON格式（支持配置是否记录）")
    @Column
    @Lob
    private String userDetail;

}
