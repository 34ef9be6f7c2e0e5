/*
 * Wraps WeComTool calls with access tokens cached in Redis per corp and agent. Each public method
 * validates its inputs and hands a token-consuming function to executeWithToken. That method takes
 * a token from getAccessToken, runs the call, and on a failed result deletes the cached token and
 * runs the call once more with a fresh one. getAccessToken reads Redis first. On a miss it looks
 * up the app's secret through WecomAppProvider, fetches a token, and stores it with a lifetime 60
 * seconds shorter than the one the server reports.
 */
package com.dradanex.boot.auth.provider.provider.wecom;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.common.WecomAppProvider;
import com.dradanex.boot.auth.provider.common.param.WecomApp;
import com.dradanex.boot.auth.provider.provider.wecom.param.AccessToken;
import com.dradanex.boot.auth.provider.provider.wecom.param.BaseWecomResult;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.Code2UserInfoResult;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.Ticket2UserDetailResult;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.JSONUtil;

import java.util.function.Function;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Slf4j
public class WecomTemplate {
    /**
     * Agent ID that makes getAccessToken load the contacts app through getContact instead of
     * looking up a regular app.
     */
    private static final String INNER_APP_CONCAT = "concat";

    private final WecomAppProvider appProvider;

    private final RedisHelper redisHelper;

    public WecomTemplate(WecomAppProvider appProvider, RedisHelper redisHelper) {
        this.appProvider = appProvider;
        this.redisHelper = redisHelper;
    }

    /**
     * 用code换成用户信息
     */
    public Code2UserInfoResult code2UserInfo(@NotBlank String corpId, @NotBlank String agentId, @NotBlank String code) {
        Assert.hasText(corpId, "企业ID为空");
        Assert.hasText(agentId, "应用ID为空");
        Assert.hasText(code, "授权码为空");
        return executeWithToken(corpId, agentId, token -> WeComTool.code2UserInfo(token, code));
    }

    /**
     * 凭票据获取用户信息
     */
    public Ticket2UserDetailResult getUserByTicket(@NotBlank String corpId, @NotBlank String agentId, @NotBlank String ticket) {
        Assert.hasText(corpId, "企业ID为空");
        Assert.hasText(agentId, "应用ID为空");
        Assert.hasText(ticket, "票据为空");
        return executeWithToken(corpId, agentId, token -> WeComTool.ticket2UserDetail(token, ticket));
    }

    /**
     * Retries at most once: a result that still fails after the token refresh is logged and
     * returned, so callers must check isSuccess themselves. The function must not return null,
     * since isSuccess is called on its result.
     */
    private <T extends BaseWecomResult> T executeWithToken(@NotBlank String corpId, @NotBlank String agentId, @NotNull Function<String, T> supplier) {
        String accessToken = getAccessToken(corpId, agentId);
        T result = supplier.apply(accessToken);
        if (result.isSuccess()) {
            return result;
        } else {
            // 清除token缓存，重新获取后再执行
            clearAccessToken(corpId, agentId);
            result = supplier.apply(getAccessToken(corpId, agentId));
            if (!result.isSuccess()) {
                log.error("调用企业微信接口失败：{}", result);
            }
            return result;
        }
    }

    private String getAccessToken(@NotBlank String corpId, @NotBlank String agentId) {
        // One key per corp and agent, for example corp c1 with agent a1 gives
        // wecom:accesstoken:c1:a1; clearAccessToken builds the identical key.
        final String key = "wecom:accesstoken:" + corpId + ":" + agentId;
        String accessToken = (String) redisHelper.execute(redisUtils -> redisUtils.get(key));
        // A missing or blank cached value counts as a miss and falls through to fetching a new
        // token.
        if (StringUtils.hasText(accessToken)) {
            return accessToken;
        } else {
            // The provider is only needed on a cache miss, so a null provider surfaces here as an
            // IllegalArgumentException rather than at construction.
            Assert.notNull(appProvider, "未获取到有效的企业微信配置");
            WecomApp app = null;

            if (INNER_APP_CONCAT.equals(agentId)) {
                app = appProvider.getContact(corpId);
            } else {
                app = appProvider.getApp(corpId, agentId);
            }

            Assert.notNull(app, agentId + "应用未配置");

            String appSecret = app.getCorpsecret();
            Assert.hasText(appSecret, "秘钥为空：" + agentId);
            AccessToken tokenResult = WeComTool.getToken(corpId, app.getCorpsecret());

            if (tokenResult != null && tokenResult.isSuccess()) {
                redisHelper.execute(redisUtils ->
                        redisUtils.set(key, tokenResult.getAccess_token(), tokenResult.getExpires_in() - 60));
                return tokenResult.getAccess_token();
            } else {
                log.error("企业微信授权异常：{}, {}", corpId, JSONUtil.toJsonString(tokenResult));
                // Failure throws instead of returning null, so executeWithToken always receives a
                // token string.
                throw new BusinessException("企业微信授权异常，请稍后再试");
            }
        }
    }


    private void clearAccessToken(String corpId, String agentId) {
        final String key = "wecom:accesstoken:" + corpId + ":" + agentId;
        // The callback returns null because nothing is read back from the delete.
        redisHelper.execute(redisUtils -> {
            redisUtils.del(key);
            return null;
        });
    }
}
