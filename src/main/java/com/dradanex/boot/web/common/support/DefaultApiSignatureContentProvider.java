package com.dradanex.boot.web.common.support;

import cn.hutool.core.util.IdUtil;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureContent;
import com.dradanex.boot.web.common.signature.ApiSignatureContentProvider;

import org.springframework.http.HttpMethod;

/**
 * 默认的待签名内容生成者：以当前时间戳及随机数生成
 */
public class DefaultApiSignatureContentProvider extends AbstractApiSignatureContentProvider implements ApiSignatureContentProvider {

    @Override
    public SignatureContent produce(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String random = IdUtil.fastSimpleUUID();
        return super.generateSignature(httpMethod, url, body, configParam, timestamp, random);
    }
}
