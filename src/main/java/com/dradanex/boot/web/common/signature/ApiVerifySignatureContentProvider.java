package com.dradanex.boot.web.common.signature;

import com.dradanex.boot.web.common.param.SignatureConfigParam;

import org.springframework.http.HttpMethod;

/**
 * 待验证签名内容的生成者（验签方）
 */
public interface ApiVerifySignatureContentProvider {

    /**
     * 生成待验证签名的内容
     *
     * @param httpMethod  请求方法
     * @param url         路径
     * @param body        请求内容（请求体，无请求体时为url参数字符串）
     * @param configParam 签名配置
     * @return 待验证签名的内容
     */
    String produce(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam);
}
