package com.dradanex.boot.web.common.support;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureContent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * 待签名内容生成的公共部分
 * <p>
 * 待签名内容：请求方法、路径、时间戳、随机数、请求内容，以换行符连接
 */
public abstract class AbstractApiSignatureContentProvider {

    /**
     * 默认的时间戳参数名
     */
    private static final String DEFAULT_PARAM_NAME_TIMESTAMP = "timestamp";

    /**
     * 默认的随机数参数名
     */
    private static final String DEFAULT_PARAM_NAME_RANDOM = "random";

    protected String getParamNameTimestamp(SignatureConfigParam configParam) {
        return CharSequenceUtil.blankToDefault(configParam.getParamNameTimestamp(), DEFAULT_PARAM_NAME_TIMESTAMP);
    }

    protected String getParamNameRandom(SignatureConfigParam configParam) {
        return CharSequenceUtil.blankToDefault(configParam.getParamNameRandom(), DEFAULT_PARAM_NAME_RANDOM);
    }

    protected SignatureContent generateSignature(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam,
                                                 String timestamp, String random) {
        String content = String.join("\n", httpMethod.name(), url, timestamp, random, CharSequenceUtil.nullToEmpty(body));

        Map<String, String> additionalParams = new LinkedHashMap<>(4);
        additionalParams.put(getParamNameTimestamp(configParam), timestamp);
        additionalParams.put(getParamNameRandom(configParam), random);
        return new SignatureContent(content, additionalParams);
    }
}
