package com.dradanex.boot.auth.cas.model;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 账号锁定信息
 */
@Data
public class LockedInfoDTO implements Serializable {
    private static final long serialVersionUID = -8431563540135613512L;

    private Boolean locked;

    /**
     * 解锁时间
     */
    private LocalDateTime unlockTime;
}
