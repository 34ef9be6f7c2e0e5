/*
 * Supplies the current user's ID, username, tenant ID and full user details.
 */
package com.dradanex.boot.auth.client.config.support;

import com.dradanex.cloudt.security.entity.GeneralUserDetails;

public interface AuthenticationContext {
    Long getUserId();

    String getUsername();

    Long getTenantId();

    GeneralUserDetails getUser();
}
