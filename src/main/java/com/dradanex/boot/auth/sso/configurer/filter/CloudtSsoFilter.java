/*
 * Servlet filter that answers two configured SSO endpoints itself and passes every other request
 * down the chain. On the authorize path it resolves the request's ticket, asks the authorization
 * server for the user, lets the optional SsoProvider authenticate, saves the ticket and writes a
 * JSON 200 result; a missing ticket, unknown user or failed authentication ends in a JSON 401
 * login prompt. On the revoke path it clears provider state, notifies the server unless the call
 * came from it, and drops the stored ticket. The TicketResolver must be set before either endpoint
 * is hit; provider and handlers are optional.
 */
package com.dradanex.boot.auth.sso.configurer.filter;

import static com.dradanex.boot.auth.sso.common.SdkSsoConstants.PARAM_SSO_SERVER;

import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.sso.SsoProvider;
import com.dradanex.boot.auth.sso.TicketResolver;
import com.dradanex.boot.auth.sso.common.TicketAuthentication;
import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.boot.auth.util.AuthorizationServerHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class CloudtSsoFilter extends OncePerRequestFilter {
	private static final Logger LOG = LoggerFactory.getLogger(CloudtSsoFilter.class);

	private final AuthorizationSdkProperties sdkProperties;
	private TicketResolver ticketResolver;
	private SsoProvider ssoProvider;

	/**
	 * 认证成功处理器
	 */
	private AuthenticationSuccessHandler authenticationSuccessHandler;

	/**
	 * 认证失败处理器
	 */
	private AuthenticationFailureHandler authenticationFailureHandler;

	private final AuthorizationServerHelper authorizationServerHelper = AuthorizationServerHelper.getInstance();
	/**
	 * Serialises AuthorizedResult into the JSON bodies of both responses.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	public CloudtSsoFilter(AuthorizationSdkProperties sdkProperties) {
		this.sdkProperties = sdkProperties;
	}

	/**
	 * Authorize is checked before revoke, so if both endpoints shared one URI only authorize would
	 * run; matched requests are fully answered here and never reach the chain.
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		if (supportAuthorize(request)) {
			ssoAuthorize(request, response);
			return;
		}
		if (supportRevoke(request)) {
			ssoRevoke(request, response);
			return;
		}
		// 其他情况跳过继续认证
		filterChain.doFilter(request, response);
	}

	public void setSsoProvider(SsoProvider ssoProvider) {
		this.ssoProvider = ssoProvider;
	}

	public void setTicketResolver(TicketResolver ticketResolver) {
		this.ticketResolver = ticketResolver;
	}

	public void setAuthenticationSuccessHandler(AuthenticationSuccessHandler authenticationSuccessHandler) {
		this.authenticationSuccessHandler = authenticationSuccessHandler;
	}

	public void setAuthenticationFailureHandler(AuthenticationFailureHandler authenticationFailureHandler) {
		this.authenticationFailureHandler = authenticationFailureHandler;
	}

	private void ssoAuthorize(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A session the provider already recognises gets a 200 whose message marks it as non-SSO
		// and carries no token.
		if (ssoProvider != null && ssoProvider.isAuthenticated(request)) {
			respAuthorized(response, false, null);
			return;
		}

		// 获取用户信息
		UserInfoDTO userInfoDTO = null;
		// ticketResolver is used without a null check, so it must be injected before this endpoint
		// is called.
		String ticket = ticketResolver.obtain(request);
		// A blank or missing ticket skips the server lookup and leads to the login response.
		if (StringUtils.hasText(ticket)) {
			userInfoDTO = obtainUser(ticket);
		}
		if (userInfoDTO == null) {
			respLogin(response);
			return;
		}

		// This preliminary authentication built from ticket and user is what the provider receives
		// and may replace.
		TicketAuthentication authentication = new TicketAuthentication(ticket, userInfoDTO);

		// 开始认证
		if(ssoProvider != null) {
			try {
				// Any exception from the provider, not only AuthenticationException, is caught and
				// answered with the login prompt.
				authentication = ssoProvider.authentication(request, response, authentication);
			} catch (Exception e) {
				LOG.info("认证失败：{}", e.getMessage());
				respLogin(response);
				return;
			}
		} else {
			// Without a provider the ticket is rebuilt with an empty authority list, and the
			// isAuthenticated check below decides the outcome.
			authentication = new TicketAuthentication(ticket, userInfoDTO, Collections.emptyList());
		}

		// The success handler runs first, then the ticket is saved and the 200 body is written to
		// the same response.
		if (authentication.isAuthenticated()) {
			if (authenticationSuccessHandler != null) {
				authenticationSuccessHandler.onAuthenticationSuccess(request, response, authentication);
			}
		} else {
			// On failure the handler gets a generic exception and the 401 body is still written
			// afterwards.
			if (authenticationFailureHandler != null) {
				authenticationFailureHandler.onAuthenticationFailure(request, response,
						new AuthenticationServiceException("认证失败"));
			}
			respLogin(response);
			return;
		}
		// The ticket is persisted only after a successful authentication, and the authentication's
		// token is returned in the body.
		ticketResolver.save(request, response, ticket);
		respAuthorized(response, true, authentication.getToken());
	}

	private void ssoRevoke(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The provider's clearToken runs even when no ticket is found, receiving whatever obtain
		// returned.
		String ticket = ticketResolver.obtain(request);
		if (ssoProvider != null) {
			ssoProvider.clearToken(request, response, ticket);
		}
		if (StringUtils.hasText(ticket)) {
			String server = request.getParameter(PARAM_SSO_SERVER);
			// 不是授权服务过来的请求，需要通知授权服务注销
			if (!"true".equalsIgnoreCase(server)) {
				// A browser logout without server=true triggers a revoke call to the server; the
				// server's own callback with server=TRUE skips it, so the server is not called
				// back for its own logout.
				authorizationServerHelper.revokeTicket(sdkProperties.getAuthServer(), ticket);
			}
			// The stored ticket is cleared only when one was found.
			ticketResolver.clear(request, response);
		}
		// Revoke always ends with the 401 login body, whether or not a ticket existed.
		respLogin(response);
	}

	/**
	 * Matches the exact request URI, which includes any context path, with no pattern matching;
	 * with no endpoint configured it logs an error on every request and returns false.
	 */
	private boolean supportAuthorize(HttpServletRequest request) {
		// 未配置认证地址，不支持拦截
		if (!StringUtils.hasText(sdkProperties.getSso().getAuthorizeEndpoint())) {
			LOG.error("单点登录拦截失效，认证地址未配置！");
			return false;
		}
		if (!request.getRequestURI().equals(sdkProperties.getSso().getAuthorizeEndpoint())) {
			return false;
		}
		return true;
	}

	/**
	 * Same exact-URI rule as supportAuthorize, applied to the revoke endpoint and reached only for
	 * requests that did not match authorize.
	 */
	private boolean supportRevoke(HttpServletRequest request) {
		// 未配置注销地址，不支持拦截
		if (!StringUtils.hasText(sdkProperties.getSso().getAuthorizeRevokeEndpoint())) {
			LOG.error("单点登录的注销地址未配置！");
			return false;
		}
		if (!request.getRequestURI().equals(sdkProperties.getSso().getAuthorizeRevokeEndpoint())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the server call throws or yields no user, logging the exception through
	 * the logger inherited from the filter base class; callers treat null as needing login.
	 */
	private UserInfoDTO obtainUser(String ticket) {
		// 获取用户信息
		UserInfoDTO userInfoDTO = null;
		try {
			userInfoDTO = authorizationServerHelper.ticket2UserInfo(sdkProperties.getAuthServer(), ticket);
		} catch (Exception e) {
			logger.error("单点登录异常：", e);
		}
		if(userInfoDTO == null) {
			LOG.info("未解析到有效用户信息，需登录");
		}
		return userInfoDTO;
	}

	/**
	 * Writes the success JSON and closes the writer, which commits the response; sso only chooses
	 * between the two messages.
	 */
	private void respAuthorized(HttpServletResponse response, boolean sso, Serializable token)
			throws IOException{
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		response.setStatus(HttpStatus.OK.value());
		try (PrintWriter writer = response.getWriter()) {
			String result = objectMapper.writeValueAsString(new AuthorizedResult(true,
					sso ? "SSO服务已认证" : "服务已认证", token));
			writer.write(result);
		}
	}

	/**
	 * Writes a 401 JSON body with authorized false and no token, telling the client to log in
	 * again.
	 */
	private void respLogin(HttpServletResponse response)
			throws IOException{
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		try (PrintWriter writer = response.getWriter()) {
			String result = objectMapper.writeValueAsString(new AuthorizedResult(false,
					"请重新登录"));
			writer.write(result);
		}
	}

	/**
	 * JSON body for both responses; Jackson serialises it through the getters as authorized, msg
	 * and token.
	 */
	static class AuthorizedResult implements Serializable {

		private static final long serialVersionUID = -4599981681764185389L;

		private final boolean authorized;

		private final String msg;

		private final Serializable token;


		/**
		 * Gives a not-authorized result with an empty message and no token.
		 */
		public AuthorizedResult() {
			this.authorized = false;
			this.msg = "";
			this.token = null;
		}

		public AuthorizedResult(boolean authorized, String msg) {
			this.authorized = authorized;
			this.msg = msg;
			this.token = null;
		}

		public AuthorizedResult(boolean authorized, String msg, Serializable token) {
			this.authorized = authorized;
			this.msg = msg;
			this.token = token;
		}

		public boolean isAuthorized() {
			return authorized;
		}

		public String getMsg() {
			return msg;
		}

		public Serializable getToken() {
			return token;
		}
	}

}
