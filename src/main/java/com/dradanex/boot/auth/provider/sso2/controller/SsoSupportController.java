/*
 * Exposes one GET endpoint, /oauth/sso/v2/ticket, that returns a single sign-on ticket as JSON by
 * handing the raw servlet request and response to an injected SsoSupportProvider and returning its
 * ApiResult unchanged.
 */
package com.dradanex.boot.auth.provider.sso2.controller;

import com.dradanex.boot.auth.provider.sso2.support.SsoSupportProvider;
import com.dradanex.cloudt.common.base.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 单点登录
 */
@Api(tags = "单点登录")
@Validated
@RequestMapping(value = "/oauth/sso/v2", produces = MediaType.APPLICATION_JSON_VALUE)
@ResponseBody
public class SsoSupportController {

    /**
     * Assigned once in the constructor, so a different provider implementation can be supplied
     * without changing this controller.
     */
    private final SsoSupportProvider ssoSupportProvider;

    public SsoSupportController(SsoSupportProvider ssoSupportProvider) {
        this.ssoSupportProvider = ssoSupportProvider;
    }

    /**
     * The order value of 1 puts this operation first among the group's operations in the generated
     * API documentation.
     */
    @ApiOperation("获取ticket")
    @ApiOperationSupport(order = 1)
    @GetMapping(value = "/ticket")
    public ApiResult<String> getTicket(HttpServletRequest request, HttpServletResponse response) {
        // Both the request and the response are passed on, so the provider can read the incoming
        // request and also write to the response directly, beside the ticket it returns.
        return this.ssoSupportProvider.generateTicket(request, response);
    }

}
