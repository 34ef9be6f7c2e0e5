/*
 * Resolves the user for an Alipay mini-program login grant, where the token's principal is the app
 * ID. If the token already carries an open ID, the user is loaded directly by app ID and open ID.
 * Otherwise the credentials string is exchanged through AlipayTemplate.oauthToken, and the user ID
 * or the open ID from the response is used for the same lookup. Missing input, a failed exchange
 * or an unbound account ends in an exception, so a null user is never returned.
 */
package com.dradanex.boot.auth.provider.security.grant.alipay_minapp;

import cn.hutool.core.text.CharSequenceUtil;

import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.dradanex.boot.auth.client.common.AuthorizationException;
import com.dradanex.boot.auth.provider.provider.alipay.AlipayTemplate;
import com.dradanex.boot.auth.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dradanex.boot.auth.provider.security.jackson.mixin.grant.MixinAlipayMinappAuthenticationToken;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

/**
 * 支付宝小程序认证提供者
 *
 */
public class AlipayMinappAuthenticationProvider extends AbstractCustomAuthenticationProvider<AlipayMinappAuthenticationToken> {
    private static final Logger log = LogManager.getLogger(AlipayMinappAuthenticationProvider.class);

    @Autowired
    private AlipayTemplate alipayTemplate;

    public AlipayMinappAuthenticationProvider() {
    }

    @Override
    protected GeneralUserDetails retrieveUser(AlipayMinappAuthenticationToken authentication) throws AuthenticationException {
        // The principal is cast to String, so a token built with any other principal type fails
        // here with a ClassCastException.
        String appId = (String) authentication.getPrincipal();
        if (!StringUtils.hasText(appId)) {
            throw new AuthorizationException("应用ID为空");
        }
        // A preset open ID skips the OAuth exchange entirely, so the credentials are neither read
        // nor required on this path.
        if (StringUtils.hasText(authentication.getOpenId())) {
            GeneralUserDetails user = userDetailManager.loadUserByOpenId(appId, authentication.getOpenId());

            if (user == null) {
                throw new UsernameNotFoundException("暂未绑定该支付宝账号");
            }
            return user;
        }

        String resp = (String) authentication.getCredentials();
        if (!StringUtils.hasText(resp)) {
            throw new AuthorizationException("支付宝授权内容为空");
        }
        // 授权认证，返回openid或者user_id
        AlipaySystemOauthTokenResponse tokenResponse = alipayTemplate.oauthToken(appId, resp);
        // A null response from the exchange is reported as an authorization error, separately from
        // a response that lacks the chosen identifier.
        if (tokenResponse == null) {
            throw new AuthorizationException("支付宝授权异常");
        }
        // When isPreferUserId is true, the Alipay user ID is used, otherwise the open ID. Either
        // value is passed as the openId argument of loadUserByOpenId, so bindings must be stored
        // under whichever identifier the flag selects.
        String openId = authentication.isPreferUserId() ? tokenResponse.getUserId() : tokenResponse.getOpenId();
        if (CharSequenceUtil.isBlank(openId)) {
            throw new AuthorizationException("支付宝授权失败");
        }
        GeneralUserDetails user = userDetailManager.loadUserByOpenId(appId, openId);

        // An unbound account raises UsernameNotFoundException, while bad input or a failed
        // exchange raises AuthorizationException.
        if (user == null) {
            throw new UsernameNotFoundException("暂未绑定该支付宝账号");
        }
        return user;
    }

    @Override
    public Class<AlipayMinappAuthenticationToken> getAuthenticationTokenType() {
        return AlipayMinappAuthenticationToken.class;
    }

    @Override
    public Class<?> getMixinAuthenticationTokenType() {
        return MixinAlipayMinappAuthenticationToken.class;
    }
}
