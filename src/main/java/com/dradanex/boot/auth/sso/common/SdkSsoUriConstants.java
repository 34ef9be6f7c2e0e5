/*
 * Relative authorization server paths for ticket lookup, creation and revocation.
 */
package com.dradanex.boot.auth.sso.common;

public interface SdkSsoUriConstants {

	String SSO_TICKET_TO_USER_INFO = "/oauth/sso/userInfo";
	String SSO_TICKET_GENERATE = "/oauth/sso/ticket";
	String SSO_TICKET_REVOKE = "/oauth/sso/revoke";

}
