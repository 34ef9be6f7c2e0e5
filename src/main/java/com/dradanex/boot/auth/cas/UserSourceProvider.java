package com.dradanex.boot.auth.cas;

import com.dradanex.boot.auth.cas.model.AuthUserDTO;

import java.util.HashMap;
import java.util.List;

/**
 * 用户来源，提供待同步至统一身份认证中心的用户
 */
public interface UserSourceProvider {

    /**
     * 查询待同步的用户
     *
     * @param size 数量
     * @return 用户列表，为空时同步结束
     */
    List<AuthUserDTO> queryUserList(int size);

    /**
     * 同步成功后的回调
     *
     * @param result key为用户名，value为统一身份认证中心的用户ID
     */
    void successCallback(HashMap<String, Long> result);
}
