/*
 * Fills in a user's password expiry time and reset flag from the central authentication service
 * during the extra login checks. The lookup is skipped when expiry verification is turned off,
 * when the expiry time is already set, or when the user has no central user ID. A lookup
 * exception, a failed result or empty data is only logged. In each of these cases the method
 * returns without throwing and leaves the user unchanged.
 */
package com.dradanex.boot.auth.provider.provider;

import com.dradanex.boot.auth.cas.model.UserDetailExtendDTO;
import com.dradanex.boot.auth.cas.provider.PwdStrategyTransferHelper;
import com.dradanex.boot.auth.client.token.AbstractCustomAuthenticationToken;
import com.dradanex.boot.auth.config.AuthorizationSdkProperties;
import com.dradanex.boot.auth.model.Result;
import com.dradanex.boot.auth.provider.security.AuthenticationCheckService;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;

/**
 * 密码过期时间校验
 *
 */
public class PwdExpiredTimeProvider<T extends AbstractCustomAuthenticationToken<T>> implements AuthenticationCheckService<T> {

    private static final Logger log = LoggerFactory.getLogger(PwdExpiredTimeProvider.class);

    private final AuthorizationSdkProperties sdkProperties;
    private final PwdStrategyTransferHelper pwdStrategyTransferHelper;

    public PwdExpiredTimeProvider(AuthorizationSdkProperties sdkProperties,
                                  PwdStrategyTransferHelper pwdStrategyTransferHelper) {
        this.sdkProperties = sdkProperties;
        this.pwdStrategyTransferHelper = pwdStrategyTransferHelper;
    }

    /**
     * Only an explicit FALSE setting turns the lookup off, so a null verify-expired-time property
     * counts as enabled.
     */
    @Override
    public void additionalAuthenticationChecks(GeneralUserDetails userDetails, T authentication) throws AuthenticationException {
        // 是否检验密码过期时间
        if (Boolean.FALSE.equals(sdkProperties.getVerifyPwdExpiredTime())) {
            log.debug("不校验密码过期时间");
            return;
        }

        // 如果已经查询返回密码过期时间
        if (userDetails.getUser().getPwdExpiredTime() != null) {
            return;
        }

        // 统一认证ID，用于更新统一认证过期密码与是否需要初始化密码的标记位
        Long casUserId = userDetails.getUser().getCasUserId();
        if (casUserId == null) {
            log.debug("统一身份认证用户ID为空，无需获取密码过期时间");
            return;
        }

        // 查询密码过期时间
        Result<UserDetailExtendDTO> queryResult = null;
        try {
            queryResult = this.pwdStrategyTransferHelper.getLoginUserDetailExtend(casUserId);
        } catch (Exception e) {
            log.error("查询账号密码过期时间异常：{}", casUserId, e);
            return;
        }

        // A null success flag does not count as failure here, because only an explicit FALSE stops
        // processing.
        if (Boolean.FALSE.equals(queryResult.getSuccess())) {
            log.error("查询密码过期时间失败：{}，{}", casUserId, queryResult.getMsg());
            return;
        }

        if (queryResult.getData() == null) {
            log.warn("在认证中心未查询到用户数据：{}", casUserId);
            return;
        }

        UserDetailExtendDTO userDetailExtendDTO = queryResult.getData();
        // A null reset flag keeps the user's current value, but the expiry time below is copied
        // even when it is null.
        if (userDetailExtendDTO.getNeedReset() != null) {
            userDetails.getUser().setNeedReset(userDetailExtendDTO.getNeedReset());
        }
        userDetails.getUser().setPwdExpiredTime(userDetailExtendDTO.getPwdExpiredTime());
    }

}
