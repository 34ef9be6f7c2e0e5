package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 登录校验返回的账号信息
 */
@Data
public class UserDetailExtendDTO implements Serializable {
    private static final long serialVersionUID = 6015542716216404361L;

    private Boolean enabled;

    private Boolean locked;

    /**
     * 密码过期时间
     */
    private LocalDateTime pwdExpiredTime;

    /**
     * 是否需要重置密码
     */
    private Boolean needReset;
}
