/*
 * Exposes three GET endpoints under /oauth2/login/cas that produce JSON and hand the servlet
 * request and response straight to a CasLoginSupportProvider. One returns authorization settings,
 * one exchanges an authorization code for a token, and one exchanges a token for a token. The
 * controller holds no state beyond that provider and adds no logic of its own. Its only check is
 * method-level validation of the code parameter.
 */
package com.dradanex.boot.auth.provider.cas.controller;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.cas.model.AuthorizeSettingVO;
import com.dradanex.boot.auth.provider.cas.support.CasLoginSupportProvider;
import com.dradanex.cloudt.common.base.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * 统一身份认证AuthorizeController
 *
 */
@ResponseBody
@RequestMapping(value = "/oauth2/login/cas", produces = APPLICATION_JSON_VALUE)
@Validated
@Api(tags = "统一身份认证")
public class CasSupportController {
	/**
	 * The single collaborator, set through the constructor; every endpoint delegates to it.
	 */
	private final CasLoginSupportProvider loginSupportProvider;

	public CasSupportController(CasLoginSupportProvider loginSupportProvider) {
		this.loginSupportProvider = loginSupportProvider;
	}

	@ApiOperation("获取认证设置")
	@ApiOperationSupport(order = 1)
	@ApiImplicitParams({
			// redirectUrl and state are documented but not bound as method parameters; they arrive
			// only inside the raw request.
			@ApiImplicitParam(name = "redirectUrl", value = "认证成功后返回至前端的url路径"),
			@ApiImplicitParam(name = "state", value = "自定义参数")
	})
	@GetMapping("/setting")
	public ApiResult<AuthorizeSettingVO> getSetting(HttpServletRequest request, HttpServletResponse response) {
		return loginSupportProvider.getSetting(request, response);
	}

	@ApiOperation("授权码换取token")
	@ApiOperationSupport(order = 2)
	@ApiImplicitParams({
			@ApiImplicitParam(name = "code", value = "授权码", required = true)
	})
	@GetMapping(value = "/code2Token")
	public ApiResult<OAuthToken> code2Token(@NotBlank(message = "授权码为空") @RequestParam(value = "code") String code,
											HttpServletRequest request, HttpServletResponse response) {
		// @NotBlank rejects an empty or whitespace-only code before this call, because @Validated
		// on the class enables method validation.
		return loginSupportProvider.code2Token(request, response, code);
	}

	@ApiOperation("token换取token")
	@ApiOperationSupport(order = 3)
	@ApiImplicitParams({
			@ApiImplicitParam(name = "token", value = "token", required = true)
	})
	@GetMapping(value = "/token2Token")
	public ApiResult<OAuthToken> token2Token(@RequestParam(value = "token", required = false) String token,
											 HttpServletRequest request, HttpServletResponse response) {
		// token is bound with required=false and no @NotBlank, so null can be passed to the
		// provider.
		return loginSupportProvider.token2Token(request, response, token);
	}
}
