/*
 * Exposes two GET endpoints under /oauth/sso that pass their request parameters to an injected
 * SsoLoginSupportProvider and return its ApiResult unchanged. One issues a ticket for an account
 * and account type, and the other exchanges a ticket for user info. The controller keeps no state
 * besides the provider.
 */
package com.dradanex.boot.auth.provider.sso;

import com.dradanex.boot.auth.sso.model.UserInfoDTO;
import com.dradanex.cloudt.common.base.ApiResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@RequestMapping("/oauth/sso")
@Api(tags = "SSO相关接口")
public class SsoLoginSupportController {
    private final SsoLoginSupportProvider ssoLoginSupportProvider;

    public SsoLoginSupportController(SsoLoginSupportProvider ssoLoginSupportProvider) {
        this.ssoLoginSupportProvider = ssoLoginSupportProvider;
    }

    /**
     * 生成ticket
     *
     * @param accountType 账号类型
     * @param account     账号
     * @return 票据
     */
    @GetMapping("/ticket")
    @ApiOperation(value = "生成票据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "account_type", value = "账号类型", required = true),
            @ApiImplicitParam(name = "account", value = "账号", required = true)
    })
    public ApiResult<String> generateTicket(@RequestParam("account_type") @NotBlank(message = "账号类型为空") String accountType,
                                            @RequestParam("account") @NotBlank(message = "账号为空") String account) {
        // Request parameters arrive as account_type then account, but the provider takes account
        // first, so the arguments are swapped here to match its signature.
        return ssoLoginSupportProvider.generateTicket(account, accountType);
    }

    /**
     * 通过ticket获取用户信息
     *
     * @param ticket ticket
     * @return 用户信息
     */
    @GetMapping("/userInfo")
    public ApiResult<UserInfoDTO> userInfo(@RequestParam("ticket") String ticket) {
        // The ticket is passed on exactly as received; any checking of it happens inside the
        // provider.
        return ssoLoginSupportProvider.getUserInfo(ticket);
    }
}
