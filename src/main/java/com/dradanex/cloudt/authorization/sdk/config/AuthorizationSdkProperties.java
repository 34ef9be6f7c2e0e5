/*
 * Binds settings under the elitesland.authorization.sdk prefix onto the fields it inherits from
 * the base SDK properties class, adding none of its own; it is deprecated for removal.
 */
package com.dradanex.cloudt.authorization.sdk.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Deprecated(forRemoval = true, since = "3.2.0")
@ConfigurationProperties(prefix = "elitesland.authorization.sdk")
public class AuthorizationSdkProperties extends com.dradanex.boot.auth.config.AuthorizationSdkProperties {
}
