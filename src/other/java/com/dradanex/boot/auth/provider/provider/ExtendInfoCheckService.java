/*
 * Adds password-reset and password-expiry data from the central authentication server to an
 * already-loaded user during the additional authentication checks. The helper is bound once to the
 * configured auth server. Each check logs and returns early when the user has no central ID, the
 * lookup throws, reports failure, or returns no data, so these cases leave the user unchanged and
 * do not fail authentication.
 */
package com.dradanex.boot.auth.provider.provider;

import com.dradanex.boot.auth.cas.model.UserDetailExtendDTO;
import com.dradanex.boot.auth.cas.provider.PwdStrategyTransferHelper;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.AuthenticationException;

/**
 * * 查询用户在认证中心的扩展数据
 **/
@Slf4j
public class ExtendInfoCheckService<T extends AbstractCustomAuthenticationToken<T>> implements AuthenticationCheckService<T> {

    private final PwdStrategyTransferHelper pwdStrategyTransferHelper;

    public ExtendInfoCheckService(AuthorizationSdkProperties sdkProperties) {
        this.pwdStrategyTransferHelper = PwdStrategyTransferHelper.getInstance(sdkProperties.getAuthServer());
    }

    @Override
    public void additionalAuthenticationChecks(GeneralUserDetails userDetails, T authentication) throws AuthenticationException {
        Long casUserId = userDetails.getUser().getCasUserId();
        if (casUserId == null) {
            log.debug("统一身份认证用户ID为空，无需获取扩展信息");
            return;
        }

        // Declared before the try so the result stays in scope after it, since the call sits
        // inside the try.
        Result<UserDetailExtendDTO> queryResult = null;
        try {
            // 查询账号扩展的信息（统一身份认证）
            queryResult = pwdStrategyTransferHelper.getLoginUserDetailExtend(casUserId);
        } catch (Exception e) {
            log.error("查询账号扩的展信息异常：{}", casUserId, e);
            return;
        }

        // A null success flag is not treated as failure, so such a result still goes on to the
        // data check.
        if (Boolean.FALSE.equals(queryResult.getSuccess())) {
            log.error("查询账号扩展信息失败：{}，{}", casUserId, queryResult.getMsg());
            return;
        }

        if (queryResult.getData() == null) {
            log.warn("在认证中心未查询到用户数据：{}", casUserId);
            return;
        }

        UserDetailExtendDTO userDetailExtendDTO = queryResult.getData();
        // 添加到用户信息中
        userDetails.getUser().setNeedReset(userDetailExtendDTO.getNeedReset());
        userDetails.getUser().setPwdExpiredTime(userDetailExtendDTO.getPwdExpiredTime());
    }
}
