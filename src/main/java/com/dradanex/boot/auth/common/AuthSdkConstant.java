/*
 * Shared constants: an authorization service name and the authorize parameter naming the auth
 * server.
 */
package com.dradanex.boot.auth.common;

public interface AuthSdkConstant {

    String serverName = "cloudt-authorization";

    String OAUTH2_AUTHORIZE_PARAM_AUTH_SERVER = "authSvr";
}
