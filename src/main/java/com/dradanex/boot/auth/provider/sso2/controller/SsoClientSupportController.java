/*
 * Serves GET /oauth/sso/v2/ticket2Token as JSON. It takes the ticket query parameter and passes
 * it, together with the request and response, to SsoClientSupportProvider.ticket2Token, then
 * returns that provider's ApiResult<OAuthToken> unchanged. Because the class is @Validated, Spring
 * checks method-level constraints such as @NotBlank before the provider runs.
 */
package com.dradanex.boot.auth.provider.sso2.controller;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.sso2.support.SsoClientSupportProvider;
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

/**
 * 票据认证接口
 *
 */
@Api(tags = "单点登录")
@Validated
@ResponseBody
@RequestMapping(value = "/oauth/sso/v2", produces = "application/json")
public class SsoClientSupportController {

    /**
     * Set once through the constructor and shared by every request, so the controller keeps no
     * state of its own.
     */
    private final SsoClientSupportProvider ssoSupportProvider;

    public SsoClientSupportController(SsoClientSupportProvider ssoSupportProvider) {
        this.ssoSupportProvider = ssoSupportProvider;
    }

    @ApiOperation(value = "ticket换取token")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams({
            // A missing ticket fails during @RequestParam binding. A ticket that is present but
            // blank fails @NotBlank with the message "票据为空". Only a non-blank ticket reaches the
            // provider.
            @ApiImplicitParam(name = "ticket", value = "票据", required = true)
    })
    @GetMapping(value = "/ticket2Token")
    public ApiResult<OAuthToken> ticket2Token(@NotBlank(message = "票据为空") @RequestParam("ticket") String ticket,
                                              HttpServletRequest request, HttpServletResponse response) {
        // 校验票据并生成访问令牌
        return ssoSupportProvider.ticket2Token(request, response, ticket);
    }

}
