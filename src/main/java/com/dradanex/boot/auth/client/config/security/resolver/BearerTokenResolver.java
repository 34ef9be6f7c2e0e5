/*
 * Contract for pulling a bearer token string out of an HTTP request, failing with an
 * AuthenticationException.
 */
package com.dradanex.boot.auth.client.config.security.resolver;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.AuthenticationException;

public interface BearerTokenResolver {
    /**
     * resolve from request
     */
    String resolve(HttpServletRequest request) throws AuthenticationException;
}
