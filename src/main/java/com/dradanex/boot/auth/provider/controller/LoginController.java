/*
 * Exposes three GET endpoints under /oauth/login: attempt login, log out, and read the current
 * user. Each handler hands its call straight to AuthenticationService and returns that result
 * unchanged, wrapped in ApiResult. The servlet request and response are passed through whole, and
 * this class reads nothing from them itself. The order numbers in the annotations only arrange the
 * endpoints in the API docs.
 */
package com.dradanex.boot.auth.provider.controller;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.AuthenticationService;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 登录控制器
 *
 */
@ResponseBody
@RequestMapping("/oauth/login")
@Api(tags = "登录相关接口")
public class LoginController {

    /**
     * Supplied once through the constructor and shared by every handler.
     */
    private final AuthenticationService authenticationService;

    public LoginController(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @GetMapping("/attempt")
    @ApiOperation("尝试登录")
    @ApiOperationSupport(order = 1)
    public ApiResult<OAuthToken> attempt(HttpServletRequest request, HttpServletResponse response) {
        return authenticationService.attempt(request, response);
    }

    /**
     * The redirectUrl query parameter is not bound here. It stays in the request that logout
     * passes on.
     */
    @GetMapping("/logout")
    @ApiOperation("注销登录")
    @ApiOperationSupport(order = 21)
    @ApiImplicitParam(name = "redirectUrl", value = "注销后的重定向路径", paramType = "query")
    public ApiResult<String> logout(HttpServletRequest request, HttpServletResponse response) {
        return authenticationService.logout(request, response);
    }

    /**
     * Takes no parameters, so any user lookup happens inside the service.
     */
    @GetMapping("/currentUser")
    @ApiOperation("获取当前用户信息")
    @ApiOperationSupport(order = 2)
    public ApiResult<GeneralUserDetails> currentUser() {
        return authenticationService.currentUser();
    }

}
