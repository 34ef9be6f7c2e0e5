/*
 * Names of the cookie, request parameters and header that carry the SSO ticket, server flag and
 * account details.
 */
package com.dradanex.boot.auth.sso.common;

public interface SdkSsoConstants {


	/**
	 * SSO票据（一般放在cookie中）
	 */
	String COOKIE_SSO_TICKET = "cloudt_ticket";

	String PARAM_SSO_TICKET = "ticket";

	String PARAM_SSO_SERVER = "server";

	String PARAM_SSO_ACCOUNT = "account";

	String PARAM_SSO_ACCOUNT_TYPE = "account_type";

	String HEADER_SSO_TICKET = "X-Auth-ticket";
}
