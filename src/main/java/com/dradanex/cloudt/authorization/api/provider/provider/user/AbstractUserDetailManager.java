/*
 * Deprecated abstract subclass of the boot user detail manager that forwards its
 * AuthorizationProperties to the base class.
 */
package com.dradanex.cloudt.authorization.api.provider.provider.user;

import com.dradanex.boot.auth.client.config.AuthorizationProperties;

@Deprecated()
public  abstract class AbstractUserDetailManager extends com.dradanex.boot.auth.provider.provider.user.AbstractUserDetailManager {

    public AbstractUserDetailManager(AuthorizationProperties authorizationProperties) {
        // This subclass keeps no state of its own.
        super(authorizationProperties);
    }
}
