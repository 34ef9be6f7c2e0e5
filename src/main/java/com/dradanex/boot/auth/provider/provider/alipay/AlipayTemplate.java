/*
 * Exchanges an Alipay authorization code for an OAuth token and extracts a user's phone number
 * from a signed, encrypted Alipay payload. Both operations work on an app looked up by ID through
 * AlipayAppProvider and delegate the cryptography and gateway calls to AlipayTool. Each method
 * first rejects blank arguments, then throws BusinessException when no app is found.
 */
package com.dradanex.boot.auth.provider.provider.alipay;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.dradanex.boot.auth.client.tool.RedisHelper;
import com.dradanex.boot.auth.provider.common.AlipayAppProvider;
import com.dradanex.boot.auth.provider.common.param.AlipayApp;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.JSONUtil;

import java.util.Map;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付宝模版
 */
public class AlipayTemplate {

    private static final Logger logger = LoggerFactory.getLogger(AlipayTemplate.class);

    private final AlipayAppProvider appProvider;

    private final RedisHelper redisHelper;

    public AlipayTemplate(AlipayAppProvider appProvider, RedisHelper redisHelper) {
        this.appProvider = appProvider;
        this.redisHelper = redisHelper;
    }

    /**
     * Any failure from the gateway call is rewrapped as a BusinessException that keeps the cause.
     * The missing-app exception is thrown before the try block, so it is not wrapped.
     */
    public AlipaySystemOauthTokenResponse oauthToken(@NotBlank String appId, @NotBlank String code) {
        Assert.notBlank(appId, "应用ID为空");
        Assert.notBlank(code, "支付宝授权码为空");

        logger.info("获取授权令牌：{}", appId);

        AlipayApp app = this.appProvider.getApp(appId);
        if (app == null) {
            throw new BusinessException("支付宝应用不存在或未配置");
        }
        try {
            return AlipayTool.systemOAuthToken(app, code);
        } catch (Exception e) {
            throw new BusinessException("支付宝授权失败", e);
        }
    }


    /**
     * 获取支付宝手机号
     *
     * @param appId         支付宝应用ID
     * @param encryptedResp 支付宝手机号认证获取的加密内容
     * @return 支付宝手机号
     * @throws Exception 异常
     */
    public String getPhoneNumber(@NotBlank String appId, @NotBlank String encryptedResp) throws Exception {
        Assert.notBlank(appId, "应用ID为空");
        Assert.notBlank(encryptedResp, "支付宝响应内容为空");

        logger.info("获取手机号：{}", appId);

        AlipayApp app = this.appProvider.getApp(appId);
        if (app == null) {
            throw new BusinessException("支付宝应用不存在或未配置");
        }

        // 解析响应数据
        Map<String, Object> resp = JSONUtil.json2Obj(encryptedResp, true,
                () -> "解析支付宝响应内容异常");
        Object response = resp.get("response");
        // A response that is not a string is read as an error object, and its code, subCode and
        // subMsg are echoed in the exception.
        if (!(response instanceof String)) {
            // 系统异常
            Map<String, Object> responseMap = (Map<String, Object>) response;
            throw new BusinessException("系统异常，支付宝响应："
                    + responseMap.get("code") + ", " + responseMap.get("subCode") + ", " + responseMap.get("subMsg"));
        }

        // 验签
        String sign = (String) resp.get("sign");
        logger.info("验签： {}, {}, {}", response, sign, app.getPublicKeyAlipay());
        if (CharSequenceUtil.isBlank(sign)) {
            throw new BusinessException("系统异常，支付宝响应缺少签名");
        }
        String content = (String) response;
        // The signature is checked over the content's JSON text. A JSON object is used as is,
        // while a plain string is wrapped in double quotes, so abc becomes "abc".
        String signContent = content.startsWith("{") ? content : '"' + content + '"';
        if (!AlipayTool.RSA2.verifySign(signContent, sign, app.getPublicKeyAlipay())) {
            throw new BusinessException("系统异常，验证响应内容失败");
        }

        // 解密
        String decryptedResp = AlipayTool.AES.decrypt(app.getAesKey(), (String) response);
        logger.info("解密响应信息完成：{}", appId);

        // 获取手机号
        Map<String, Object> data = JSONUtil.json2Obj(decryptedResp, true,
                () -> "解析支付宝响应内容异常");
        // An error is raised only when subMsg is present and mobile is absent. If neither key
        // exists, the method returns null.
        if (data.containsKey("subMsg") && !data.containsKey("mobile")) {
            throw new BusinessException("获取用户手机号失败，支付宝响应: " + data.get("subMsg"));
        }

        return (String) data.get("mobile");
    }

}
