package com.dradanex.boot.web.common.signature;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureModel;

import org.springframework.http.HttpMethod;

/**
 * 签名配置参数提供者
 */
public interface ApiSignatureParamProvider {

    /**
     * 获取签名配置
     *
     * @param httpMethod 请求方法
     * @param url        路径
     * @param model      签名模式
     * @return 签名配置，为空时不签名（验签）
     * @throws Exception 获取异常
     */
    SignatureConfigParam get(HttpMethod httpMethod, String url, SignatureModel model) throws Exception;
}
