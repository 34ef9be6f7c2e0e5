/*
 * Static helpers for the WeCom server API, all sending through one shared RestTemplateHelper.
 * getToken turns a corp ID and secret into an access token. The other methods pass that token as
 * the access_token query parameter to convert between user IDs and open IDs, or to resolve a login
 * code or user ticket into an identity. Each method rejects blank arguments before building its
 * URL, then maps the JSON reply into its result type through a TypeReference. GET calls carry
 * every input in the query string, while POST calls send a one-entry map as the body.
 */
package com.dradanex.boot.auth.provider.provider.wecom;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.auth.provider.provider.wecom.param.AccessToken;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.Code2UserInfoResult;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.OpenId2UserIdResult;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.Ticket2UserDetailResult;
import com.dradanex.boot.auth.provider.provider.wecom.param.login.UserId2OpenIdResult;
import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.boot.util.RestTemplateHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * <p>Title: WeComTool </p>
 * <p>Description: 企业微信工具</p>
 *
 */
@Slf4j
public class WeComTool {

    /**
     * Created once when the class loads and shared by every static method below.
     */
    private final static RestTemplateHelper restTemplateHelper = RestTemplateHelper
            .instance(RestTemplateFactory.instance());

    /**
     * 获取token
     */
    public static AccessToken getToken(@NotBlank String corpid, @NotBlank String corpsecret) {
        // Hutool's Assert throws IllegalArgumentException on null or blank, so no request is sent
        // with missing credentials.
        Assert.notBlank(corpid, "企业ID为空");
        Assert.notBlank(corpsecret, "应用的凭证密钥为空");
        // Only the corp ID is logged; the secret is kept out of the log line.
        if (log.isDebugEnabled()) {
            log.debug("创建token：{}", corpid);
        }
        String url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?" + "corpid=" + corpid + "&corpsecret="
                + corpsecret;
        // Both credentials travel in the query string, so the GET carries no entity and null is
        // passed.
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET,
                null, new TypeReference<AccessToken>() {
                });
    }

    /**
     * userid转openid
     */
    public static UserId2OpenIdResult userId2OpenId(@NotBlank String accessToken, @NotBlank String userId) {
        Assert.notBlank(accessToken, "AccessToken为空");
        Assert.notBlank(userId, "成员ID为空");
        if (log.isDebugEnabled()) {
            log.debug("userid转openid：{}", userId);
        }
        String url = "https://qyapi.weixin.qq.com/cgi-bin/user/convert_to_openid" + "?access_token=" + accessToken;
        // The user ID goes in the body as a single userid field; Map.of would reject a null value,
        // which the asserts above already exclude.
        return restTemplateHelper.exchangeSafely(url, HttpMethod.POST, new HttpEntity<>(Map.of("userid", userId)), new TypeReference<UserId2OpenIdResult>() {
        });
    }

    /**
     * openid转userid
     */
    public static OpenId2UserIdResult openId2UserId(@NotBlank String accessToken, @NotBlank String openId) {
        Assert.notBlank(accessToken, "AccessToken为空");
        Assert.notBlank(openId, "OpenId为空");
        if (log.isDebugEnabled()) {
            log.debug("openid转userid：{}", openId);
        }
        String url = "https://qyapi.weixin.qq.com/cgi-bin/user/convert_to_userid" + "?access_token=" + accessToken;
        // Same shape as userId2OpenId: token in the URL, a one-field body keyed openid, reply
        // mapped to OpenId2UserIdResult.
        return restTemplateHelper.exchangeSafely(url, HttpMethod.POST, new HttpEntity<>(Map.of("openid", openId)), new TypeReference<OpenId2UserIdResult>() {
        });
    }

    /**
     * Resolves a login code into the user's identity with a GET whose query string holds both the
     * token and the code.
     */
    public static Code2UserInfoResult code2UserInfo(@NotBlank String accessToken, @NotBlank String code) {
        Assert.notBlank(accessToken, "AccessToken为空");
        Assert.notBlank(code, "授权码为空");
        if (log.isDebugEnabled()) {
            log.debug("code转用户身份：{}", code);
        }
        String url = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserinfo?" + "access_token=" + accessToken + "&code=" + code;
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET, null, new TypeReference<Code2UserInfoResult>() {
        });
    }

    /**
     * Unlike code2UserInfo, only the token stays in the URL and the ticket is sent as the
     * user_ticket field of a POST body.
     */
    public static Ticket2UserDetailResult ticket2UserDetail(@NotBlank String accessToken, @NotBlank String ticket) {
        Assert.notBlank(accessToken, "AccessToken为空");
        Assert.notBlank(ticket, "票据为空");
        if (log.isDebugEnabled()) {
            log.debug("ticket转用户身份：{}", ticket);
        }
        String url = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserdetail?" + "access_token=" + accessToken;
        return restTemplateHelper.exchangeSafely(url, HttpMethod.POST, new HttpEntity<>(Map.of("user_ticket", ticket)), new TypeReference<Ticket2UserDetailResult>() {
        });
    }
}
