/*
 * Serves the helper endpoints that come before login, under the same /oauth/login path. A GET
 * returns a graphic captcha, and a POST sends a message verification code by SMS or email. Both
 * hand their work to LoginSupportProvider. @Validated on the class and @Valid on the body make the
 * request object's constraints run before the provider is called.
 */
package com.dradanex.boot.auth.provider.controller;

import com.dradanex.boot.auth.provider.provider.LoginSupportProvider;
import com.dradanex.boot.auth.provider.resp.CaptchaRespVO;
import com.dradanex.boot.common.param.SysSendVerifyCodeVO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 登录支撑
 *
 */
@ResponseBody
@RequestMapping("/oauth/login")
@Validated //支持校验
@Api(tags = "登录相关支撑接口")
public class LoginSupportController {

    private final LoginSupportProvider loginSupportProvider;

    public LoginSupportController(LoginSupportProvider loginSupportProvider) {
        this.loginSupportProvider = loginSupportProvider;
    }

    /**
     * Needs no input; the provider builds the whole captcha response.
     */
    @GetMapping("/captcha")
    @ApiOperation("图形验证码")
    public ApiResult<CaptchaRespVO> getCaptcha() {
        return loginSupportProvider.generateCaptcha();
    }

    @ApiOperation(value = "消息验证码", notes = "手机短信或邮箱")
    @ApiOperationSupport(order = 2)
    @PostMapping("/captcha/msg")
    public ApiResult<String> getCaptchaSms(@RequestBody @Valid SysSendVerifyCodeVO verifyCodeVO) {
        // Runs only for a body that has passed bean validation, so a body that fails never reaches
        // the provider.
        return loginSupportProvider.sendVerifyCode(verifyCodeVO);
    }
}
