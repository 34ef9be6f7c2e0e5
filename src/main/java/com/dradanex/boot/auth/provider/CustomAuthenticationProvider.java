/*
 * Spring Security authentication provider contract, extended with no added methods.
 */
package com.dradanex.boot.auth.provider;

import org.springframework.security.authentication.AuthenticationProvider;

public interface CustomAuthenticationProvider extends AuthenticationProvider {
}
