/*
 * Authenticates WeChat mini-program logins by mapping a WeChat openid to a local user account.
 * retrieveUser prefers an openid already carried on the token. Otherwise it exchanges the app id
 * (the principal) and the login code (the credentials) for an openid through WechatTemplate. It
 * then loads the user through the inherited userDetailManager. The two type getters tell the base
 * provider which token class it handles and which Jackson mixin serializes that token.
 */
package com.dradanex.boot.auth.provider.security.grant.wechat_minapp;

import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.wechat.WechatTemplate;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatOpenIdAndUnionId;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinWechatOpenidAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

/**
 * 微信小程序授权登录
 **/
public class WechatMinAppAuthenticationProvider
        extends AbstractCustomAuthenticationProvider<WechatMinAppAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(WechatMinAppAuthenticationProvider.class);

    @Autowired
    private WechatTemplate wechatTemplate;

    @Override
    protected GeneralUserDetails retrieveUser(WechatMinAppAuthenticationToken authentication) throws AuthenticationException {
        // 微信openid优先使用入参传进来的openid
        String openId = authentication.getOpenId();
        // 微信应用id
        String appId = (String) authentication.getPrincipal();
        // 从认证Token中获取凭证
        String wxCode = (String) authentication.getCredentials();
        // An openid on the token short-circuits the code exchange, so WeChat is not called even
        // when an app id and code are also present.
        if (StringUtils.hasText(openId)) {
            // 根据微信openid直接加载用户信息
            GeneralUserDetails user = this.userDetailManager.loadUserByWechatOpenid(openId);
            // A missing binding raises UsernameNotFoundException, which is kept distinct from the
            // AuthorizationException thrown for incomplete parameters.
            if (user == null) {
                throw new UsernameNotFoundException("该微信未绑定账号");
            }
            return user;
        }

        // Both values need text: an app id with a blank code falls through to the
        // AuthorizationException at the end.
        if (StringUtils.hasText(appId) && StringUtils.hasText(wxCode)) {
            // 获取微信openid
            openId = obtainOpenid(appId, wxCode);

            // 根据微信openid直接加载用户信息
            GeneralUserDetails user = this.userDetailManager.loadUserByWechatOpenid(openId);
            if (user == null) {
                throw new UsernameNotFoundException("该微信未绑定账号");
            }
            return user;
        }
        throw new AuthorizationException("请求有误，参数不完整");
    }

    @Override
    public Class<WechatMinAppAuthenticationToken> getAuthenticationTokenType() {
        return WechatMinAppAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinWechatOpenidAuthenticationToken.class;
    }


    /**
     * Any exception from the WeChat call is wrapped in AuthorizationException with its cause kept,
     * while a null response yields null instead of an error.
     */
    private String obtainOpenid(String appId, String wxCode) {
        try {
            WechatOpenIdAndUnionId userInfo = wechatTemplate.getOpenId(appId, wxCode);
            if (userInfo == null) {
                return null;
            }
            return userInfo.getOpenid();
        } catch (Exception e) {
            throw new AuthorizationException("微信服务授权异常", e);
        }
    }
}
