package com.dradanex.boot.auth.client.common;

/**
 * 本地用户校验，续期token时校验用户是否仍然有效
 */
public interface UserValidator {

    /**
     * 校验用户
     *
     * @param userId   用户ID
     * @param tenantId 租户ID
     * @return 是否有效
     */
    boolean validate(String userId, String tenantId);
}
