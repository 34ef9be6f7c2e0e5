package com.dradanex.boot.auth.cas.model.pwd;

import com.dradanex.boot.auth.cas.common.PwdRecordTypeEnum;

import java.io.Serializable;

import lombok.Data;

/**
 * 账号密码更新
 */
@Data
public class AuthPwdUpdateDTO implements Serializable {
    private static final long serialVersionUID = -4786452212903361021L;

    private Long userId;

    private String password;

    /**
     * 操作人信息
     */
    private String updaterInfo;

    private PwdRecordTypeEnum updateType;
}
