/*
 * Reads, stores and removes the SSO ticket for a request; the SSO filter calls obtain first, save
 * after success and clear on logout.
 */
package com.dradanex.boot.auth.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TicketResolver {

	String obtain(HttpServletRequest request);

	void save(HttpServletRequest request, HttpServletResponse response,String ticket);

	void clear(HttpServletRequest request, HttpServletResponse response);
}
