package com.dradanex.boot.auth.provider.provider.wechat;

import com.dradanex.boot.auth.provider.provider.wechat.param.WechatAccessToken;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatCode2Session;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatPhoneInfo;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatToken;
import com.dradanex.boot.auth.provider.provider.wechat.param.WechatUserInfo;
import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.boot.util.RestTemplateHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 微信接口，地址默认为https://api.weixin.qq.com（可由配置elitesland.authorization.provider.wechat.server-url改变）
 */
public class WechatTool {

    private static final WechatTool INSTANCE = new WechatTool();

    private final RestTemplateHelper restTemplateHelper = RestTemplateHelper.instance(RestTemplateFactory.instance());
    private volatile String serverUrl = "https://api.weixin.qq.com";

    private WechatTool() {
    }

    public static WechatTool getInstance() {
        return INSTANCE;
    }

    /**
     * 设置微信接口的地址
     *
     * @param serverUrl 地址
     */
    public void setServerUrl(String serverUrl) {
        if (StringUtils.hasText(serverUrl)) {
            this.serverUrl = StringUtils.trimTrailingCharacter(serverUrl, '/');
        }
    }

    /**
     * 获取接口调用凭证
     */
    public WechatToken getAccessToken(String appId, String secret) {
        String url = url("/cgi-bin/token").queryParam("grant_type", "client_credential")
                .queryParam("appid", appId).queryParam("secret", secret).toUriString();
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET, null, new TypeReference<WechatToken>() {
        });
    }

    /**
     * 小程序登录：以wx.login的code换取openid
     */
    public WechatCode2Session jscode2Session(String appId, String secret, String jsCode) {
        String url = url("/sns/jscode2session").queryParam("appid", appId).queryParam("secret", secret)
                .queryParam("js_code", jsCode).queryParam("grant_type", "authorization_code").toUriString();
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET, null, new TypeReference<WechatCode2Session>() {
        });
    }

    /**
     * 网页授权：以code换取access_token
     */
    public WechatAccessToken oauth2AccessToken(String appId, String secret, String code) {
        String url = url("/sns/oauth2/access_token").queryParam("appid", appId).queryParam("secret", secret)
                .queryParam("code", code).queryParam("grant_type", "authorization_code").toUriString();
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET, null, new TypeReference<WechatAccessToken>() {
        });
    }

    /**
     * 网页授权：获取用户信息
     */
    public WechatUserInfo snsUserInfo(String accessToken, String openId) {
        String url = url("/sns/userinfo").queryParam("access_token", accessToken).queryParam("openid", openId).toUriString();
        return restTemplateHelper.exchangeSafely(url, HttpMethod.GET, null, new TypeReference<WechatUserInfo>() {
        });
    }

    /**
     * 小程序：以手机号授权的code获取手机号
     */
    public WechatPhoneInfo getPhoneNumber(String accessToken, String code) {
        String url = url("/wxa/business/getuserphonenumber").queryParam("access_token", accessToken).toUriString();
        return restTemplateHelper.exchangeSafely(url, HttpMethod.POST, new HttpEntity<>(Map.of("code", code)),
                new TypeReference<WechatPhoneInfo>() {
                });
    }

    private UriComponentsBuilder url(String path) {
        return UriComponentsBuilder.fromHttpUrl(serverUrl + path);
    }
}
