/*
 * Holds cache key prefixes; the authorization prefix is nested under the shared one.
 */
package com.dradanex.boot.auth.provider.config.system;

public interface Constants {
    String CACHE_KEY_PREFIX = "yst_authorization:";
    String CACHE_USER_AUTHORIZATION_KEY_PREFIX = CACHE_KEY_PREFIX + "authorization:";
}
