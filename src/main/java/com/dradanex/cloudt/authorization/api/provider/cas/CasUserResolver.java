/*
 * Deprecated resolver extending the boot CAS resolver, adding an overload that maps an AuthUserDTO
 * to a user ID.
 */
package com.dradanex.cloudt.authorization.api.provider.cas;

import com.dradanex.cloudt.authorization.sdk.cas.model.AuthUserDTO;

/**
 * CAS(SSO)用户明细处理
 *
 */

@Deprecated(forRemoval = true, since = "3.2.0")
public interface CasUserResolver extends com.dradanex.boot.auth.provider.cas.CasUserResolver {
    /**
     * SSO用户信息转换成对应的用户ID
     *
     * @param userInfoDTO SSO用户信息
     * @return 用户ID，默认返回null
     */
    default Long resolve(AuthUserDTO userInfoDTO) {
        // Maps nothing unless overridden.
        return null;
    }

}
