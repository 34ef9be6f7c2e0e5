package com.dradanex.cloudt.authorization.api.provider.cas;

/**
 * OIDC(SSO)用户明细处理
 *
 */
@Deprecated(forRemoval = true, since = "3.2.0")
public interface OidcUserResolver extends com.dradanex.boot.auth.provider.cas.OidcUserResolver {
}
