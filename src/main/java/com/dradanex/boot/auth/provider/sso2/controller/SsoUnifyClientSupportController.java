/*
 * Maps /oauth/sso/v2/auth for both GET and POST and returns JSON. It binds no parameters and
 * passes the raw request and response to SsoUnifyClientSupportProvider.authenticate, returning
 * that provider's ApiResult<OAuthToken> unchanged. It shares the /oauth/sso/v2 prefix with the
 * ticket endpoint.
 */
package com.dradanex.boot.auth.provider.sso2.controller;

import com.dradanex.boot.auth.model.OAuthToken;
import com.dradanex.boot.auth.provider.sso2.support.SsoUnifyClientSupportProvider;
import com.dradanex.cloudt.common.base.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 统一认证接口
 *
 */
@Api(tags = "单点登录")
@Validated
@ResponseBody
@RequestMapping(value = "/oauth/sso/v2", produces = "application/json")
public class SsoUnifyClientSupportController {

    private final SsoUnifyClientSupportProvider ssoSupportProvider;

    public SsoUnifyClientSupportController(SsoUnifyClientSupportProvider ssoSupportProvider) {
        this.ssoSupportProvider = ssoSupportProvider;
    }

    @ApiOperation(value = "获取认证token")
    @ApiOperationSupport(order = 31)
    @ApiImplicitParams({
            // This only describes the parameter for the API docs. The method does not bind ac, so
            // Spring never checks that it is present.
            @ApiImplicitParam(name = "ac", value = "认证编码", required = true)
    })
    @RequestMapping(value = "/auth", method = {RequestMethod.GET, RequestMethod.POST})
    public ApiResult<OAuthToken> auth(HttpServletRequest request, HttpServletResponse response) {
        // The provider reads the request itself, so it decides how the credential is found for
        // either HTTP method.
        return ssoSupportProvider.authenticate(request, response);
    }

}
