package com.dradanex.boot.web.common.support;

import com.dradanex.boot.web.common.param.Signature;
import com.dradanex.boot.web.common.signature.ApiSignatureProvider;
import com.dradanex.boot.web.config.WebProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 为发出的请求签名：签名及时间戳、随机数放入请求头
 * <p>
 * 签名内容为请求体，无请求体或为multipart请求（服务端不缓存其请求体）时为url参数字符串
 */
public class ApiSignatureClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final WebProperties webProperties;
    private final ApiSignatureProvider apiSignatureProvider;

    public ApiSignatureClientHttpRequestInterceptor(WebProperties webProperties, ApiSignatureProvider apiSignatureProvider) {
        this.webProperties = webProperties;
        this.apiSignatureProvider = apiSignatureProvider;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        HttpMethod method = request.getMethod();
        String url = request.getURI().getRawPath();
        if (method != null && apiSignatureProvider.needSignature(method, url)) {
            MediaType contentType = request.getHeaders().getContentType();
            boolean multipart = contentType != null && "multipart".equalsIgnoreCase(contentType.getType());
            String content = body.length > 0 && !multipart ? new String(body, StandardCharsets.UTF_8) : request.getURI().getRawQuery();
            Signature signature = apiSignatureProvider.sign(method, url, content);
            if (signature != null) {
                HttpHeaders headers = request.getHeaders();
                signature.getAdditionalParams().forEach(headers::set);
                headers.set(webProperties.getApiSign().getParamNameSignature(), signature.getSignature());
            }
        }
        return execution.execute(request, body);
    }
}
