/*
 * Wraps WeChat platform calls for configured apps: it looks up each app's secret through the app
 * provider and exchanges user codes for sessions, user info, openid/unionid pairs and phone
 * numbers. App-level access tokens are cached in Redis under one key per app, shared by
 * getAccessToken and clearAccessToken. executeWithToken runs a token-based call and, if WeChat
 * reports failure, drops the cached token and retries exactly once with a freshly fetched one.
 * getOpenId picks the code exchange by app type.
 */
package com.dradanex.boot.auth.provider.provider.wechat;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjUtil;

import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.common.WechatAppProvider;
import com.dradanex.boot.auth.provider.common.param.WechatApp;
import com.dradanex.boot.auth.provider.common.param.WechatAppTypeEnum;
import com.dradanex.boot.auth.provider.provider.wechat.param.BaseWechatResult;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatAccessToken;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatCode2Session;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatOpenIdAndUnionId;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatPhoneInfo;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatToken;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatUserInfo;
import com.dradanex.boot.exception.BusinessException;

import java.util.function.Function;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 微信模板方法
 */
public class WechatTemplate {
    private static final Logger logger = LoggerFactory.getLogger(WechatTemplate.class);

    /**
     * Source of each app's secret and type; every public method and the token fetch look the app
     * up here by appId.
     */
    private final WechatAppProvider wechatAppProvider;
    private final RedisHelper redisHelper;
    private final WechatTool wechatTool;

    public WechatTemplate(@NotNull WechatAppProvider wechatAppProvider,
                          @NotNull RedisHelper redisHelper) {
        this.wechatAppProvider = wechatAppProvider;
        this.redisHelper = redisHelper;
        // The tool comes from WechatTool.getInstance() rather than from the constructor arguments.
        this.wechatTool = WechatTool.getInstance();
    }

    public WechatPhoneInfo getPhoneInfo(@NotBlank String appId, @NotBlank String code) {
        Assert.hasText(appId, "微信应用ID为空");
        Assert.hasText(code, "微信授权码为空");

        // Only the phone lookup goes through the cached app token, so it is the only call that
        // gets the stale-token retry.
        return executeWithToken(appId, (accessToken) -> wechatTool.getPhoneNumber(accessToken, code));
    }

    public WechatCode2Session getCode2Session(@NotBlank String appId, @NotBlank String jsCode) {
        Assert.hasText(appId, "微信应用ID为空");
        Assert.hasText(jsCode, "微信授权码为空");

        final WechatApp app = wechatAppProvider.getApp(appId);
        if (app == null) {
            throw new BusinessException("未知微信应用");
        }

        // Uses the app secret directly with the code, so no cached access token is involved.
        return wechatTool.jscode2Session(appId, app.getSecret(), jsCode);
    }

    public WechatUserInfo getUserInfo(@NonNull String appId, @NonNull String code) {
        final WechatApp app = wechatAppProvider.getApp(appId);
        if (app == null) {
            throw new BusinessException("未知微信应用");
        }

        // This is a per-user OAuth token obtained from the code; it is used once for the user-info
        // call and is not cached.
        final WechatAccessToken accessToken = wechatTool.oauth2AccessToken(appId, app.getSecret(), code);
        if (accessToken == null) {
            throw new BusinessException("授权或已过期，请重新操作");
        }

        return wechatTool.snsUserInfo(accessToken.getAccessToken(), accessToken.getOpenId());
    }

    public WechatOpenIdAndUnionId getOpenId(@NonNull String appId, @NotBlank String code) {
        final WechatApp app = wechatAppProvider.getApp(appId);
        if (app == null) {
            throw new BusinessException("未知微信应用");
        }

        // A missing app type counts as APPLET, so an app without a type takes the jscode2Session
        // path; every other enum value takes the OAuth user-info path.
        WechatAppTypeEnum appType = ObjUtil.defaultIfNull(app.getAppType(), WechatAppTypeEnum.APPLET);
        switch (appType) {
            case APPLET:
                // getCode2Session looks the app up again and asserts the code has text, so a blank
                // code fails here with IllegalArgumentException rather than BusinessException.
                WechatCode2Session code2Session = getCode2Session(app.getAppid(), code);
                if (code2Session == null || CharSequenceUtil.isBlank(code2Session.getOpenid())) {
                    throw new BusinessException("授权或已过期，请重新操作");
                }
                return new WechatOpenIdAndUnionId(code2Session.getOpenid(), code2Session.getUnionid());
            default:
                WechatUserInfo userInfo = getUserInfo(app.getAppid(), code);
                if (userInfo == null || CharSequenceUtil.isBlank(userInfo.getOpenid())) {
                    throw new BusinessException("授权或已过期，请重新操作");
                }
                return new WechatOpenIdAndUnionId(userInfo.getOpenid(), userInfo.getUnionid());
        }
    }

    /**
     * 调用微信接口
     *
     * @param supplier 输入为需要获取的accessToken,输出为{@link BaseWechatResult}的返回对象
     * @param <T>      BaseWechatResult子类
     * @return 结果
     */
    private <T extends BaseWechatResult> T executeWithToken(@NotBlank String appId,
                                                            @NotNull Function<String, T> supplier) {
        String accessToken = getAccessToken(appId);
        T result = supplier.apply(accessToken);
        if (result.isSuccess()) {
            return result;
        }

        // 清空缓存的token后重试
        clearAccessToken(appId);
        // Only one retry is made; if it also fails, the failed result is logged and still
        // returned, so callers must check isSuccess themselves.
        result = supplier.apply(getAccessToken(appId));
        if (!result.isSuccess()) {
            logger.error("调用微信接口失败：{}", result);
        }
        return result;
    }

    private String getAccessToken(String appId) {
        // Must match the key built in clearAccessToken, or a retry would reuse the stale token.
        final String key = "wechat:accesstoken:" + appId;
        final String accessToken = (String) redisHelper.execute(redisUtils -> redisUtils.get(key));
        // A missing or blank cached value falls through to fetching a new token from WeChat.
        if (StringUtils.hasText(accessToken)) {
            return accessToken;
        }

        final WechatApp app = wechatAppProvider.getApp(appId);
        // A missing app or blank secret fails with IllegalArgumentException from Assert, unlike
        // the BusinessException used by the public methods.
        Assert.notNull(app, appId + "微信账号不存在");
        String appSecret = app.getSecret();
        Assert.hasText(appSecret, appId + "微信账号密码为空");

        final WechatToken tokenResult = wechatTool.getAccessToken(appId, appSecret);

        if (tokenResult == null || CharSequenceUtil.isBlank(tokenResult.getAccessToken())) {
            throw new BusinessException("微信授权异常，请稍后再试");
        }

        // The cache lifetime is expiresIn minus 60, so it expires shortly before WeChat's; for
        // example, an expiresIn of 7200 is stored with 7140.
        redisHelper.execute(redisUtils -> redisUtils.set(key, tokenResult.getAccessToken(), tokenResult.getExpiresIn().intValue() - 60));

        return tokenResult.getAccessToken();
    }

    private void clearAccessToken(String appId) {
        final String key = "wechat:accesstoken:" + appId;
        // The lambda returns null only because execute expects a function that yields a value; the
        // delete result is not used.
        redisHelper.execute(redisUtils -> {
            redisUtils.del(key);
            return null;
        });
    }

}
