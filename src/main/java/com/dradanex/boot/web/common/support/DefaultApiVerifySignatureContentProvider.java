/*
 * Builds the content string that an incoming request's signature is checked against. It reads the
 * timestamp and random values from the current servlet request, under parameter names taken from
 * the config. It then passes them with method, url and body to the parent's generateSignature and
 * keeps only the content, dropping any additional params.
 */
package com.dradanex.boot.web.common.support;

import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.signature.ApiVerifySignatureContentProvider;
import com.dradanex.cloudt.context.util.HttpServletUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class DefaultApiVerifySignatureContentProvider extends AbstractApiSignatureContentProvider implements ApiVerifySignatureContentProvider {

    @Override
    public String produce(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam) {
        // This must run on a thread bound to a servlet request. Otherwise Spring's Assert throws
        // IllegalArgumentException.
        HttpServletRequest request = HttpServletUtil.currentRequest();
        Assert.notNull(request, "request为空");
        // 获取timeStamp
        String paramTimeStampName = super.getParamNameTimestamp(configParam);
        String timestamp = this.getParam(request, paramTimeStampName);
        // 获取random
        String randomParamName = super.getParamNameRandom(configParam);
        String random = this.getParam(request, randomParamName);

        return super.generateSignature(httpMethod, url, body, configParam, timestamp, random).getContent();
    }

    /**
     * A header with non-whitespace text wins. Otherwise the request parameter of the same name is
     * used, which may be null when neither is present.
     */
    protected String getParam(HttpServletRequest request, String paramName) {
        String param = request.getHeader(paramName);
        if (StringUtils.hasText(param)) {
            return param;
        }
        return request.getParameter(paramName);
    }

}
