package com.dradanex.boot.web.common.signature;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureContent;

import org.springframework.http.HttpMethod;

/**
 * 待签名内容的生成者（签名方）
 */
public interface ApiSignatureContentProvider {

    /**
     * 生成待签名内容
     *
     * @param httpMethod  请求方法
     * @param url         路径
     * @param body        请求内容（请求体，无请求体时为url参数字符串）
     * @param configParam 签名配置
     * @return 待签名内容
     */
    SignatureContent produce(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam);
}
