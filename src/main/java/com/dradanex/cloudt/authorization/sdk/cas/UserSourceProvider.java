package com.dradanex.cloudt.authorization.sdk.cas;

import com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO;

import java.util.List;

/**
 * 用户来源提供者接口
 *
 */
@Deprecated(since = "3.2.0", forRemoval = true)
public interface UserSourceProvider extends com.dradanex.boot.auth.cas.UserSourceProvider {
    /**
     * 查询用户列表
     *
     * @return 用户列表
     */
    List<AuthUserDTO> queryUser(int pageSize);
}
