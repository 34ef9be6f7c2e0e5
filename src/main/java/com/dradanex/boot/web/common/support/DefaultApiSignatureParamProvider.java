package com.dradanex.boot.web.common.support;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureModel;
import com.dradanex.boot.web.common.signature.ApiSignatureParamProvider;
import com.dradanex.boot.web.config.WebProperties;

import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

/**
 * 默认的签名配置参数提供者：取自配置{@code elitesland.web.api-sign}
 */
public class DefaultApiSignatureParamProvider implements ApiSignatureParamProvider {

    private final WebProperties webProperties;

    public DefaultApiSignatureParamProvider(WebProperties webProperties) {
        this.webProperties = webProperties;
    }

    @Override
    public SignatureConfigParam get(HttpMethod httpMethod, String url, SignatureModel model) {
        WebProperties.ApiSign apiSign = webProperties.getApiSign();
        String key = model == SignatureModel.SIGN ? apiSign.getPrivateKey() : apiSign.getPublicKey();
        if (!StringUtils.hasText(key)) {
            return null;
        }

        SignatureConfigParam configParam = new SignatureConfigParam();
        configParam.setEncryptAlgorithm(apiSign.getEncryptAlgorithm());
        configParam.setEncryptFormatType(apiSign.getEncryptFormatType());
        configParam.setSignatureAlgorithm(apiSign.getSignatureAlgorithm());
        configParam.setPrivateKey(apiSign.getPrivateKey());
        configParam.setPublicKey(apiSign.getPublicKey());
        configParam.setParamNameTimestamp(apiSign.getParamNameTimestamp());
        configParam.setParamNameRandom(apiSign.getParamNameRandom());
        return configParam;
    }
}
