package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;
import java.time.Duration;

import lombok.Data;

/**
 * 客户端用户的校验结果
 */
@Data
public class AuthClientUserDTO implements Serializable {
    private static final long serialVersionUID = 4329155813462510291L;

    /**
     * 是否支持token自动续期
     */
    private Boolean tokenRenewal;

    /**
     * 续期的时长
     */
    private Duration tokenTtl;
}
