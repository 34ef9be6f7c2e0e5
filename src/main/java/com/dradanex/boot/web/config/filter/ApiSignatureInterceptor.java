package com.dradanex.boot.web.config.filter;

import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.web.common.ApiSignature;
import com.dradanex.boot.web.common.param.SignatureModel;
import com.dradanex.boot.web.common.signature.ApiSignatureProvider;
import com.dradanex.boot.web.config.WebProperties;
import com.dradanex.boot.wrapper.CloudtRequestWrapper;
import com.dradanex.cloudt.common.base.ApiCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.WebUtils;

/**
 * 接口验签：标注{@code @ApiSignature(model = VERIFY_SIGN)}（方法、类或其接口上）的接口，验证请求的签名，不通过时拒绝请求
 * <p>
 * 签名内容为请求体（请求须经{@link CloudtRequestWrapper}包装），无请求体或为multipart请求（不经包装）时为url参数字符串
 */
public class ApiSignatureInterceptor implements HandlerInterceptor {

    private final WebProperties webProperties;
    private final ApiSignatureProvider apiSignatureProvider;

    public ApiSignatureInterceptor(WebProperties webProperties, ApiSignatureProvider apiSignatureProvider) {
        this.webProperties = webProperties;
        this.apiSignatureProvider = apiSignatureProvider;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        ApiSignature apiSignature = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getMethod(), ApiSignature.class);
        if (apiSignature == null) {
            apiSignature = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), ApiSignature.class);
        }
        HttpMethod method = HttpMethod.resolve(request.getMethod());
        String url = request.getRequestURI();
        if (apiSignature == null || apiSignature.model() != SignatureModel.VERIFY_SIGN || method == null
                || !apiSignatureProvider.needVerifySignature(method, url)) {
            return true;
        }

        CloudtRequestWrapper wrapper = WebUtils.getNativeRequest(request, CloudtRequestWrapper.class);
        String content = wrapper == null ? null : wrapper.getBodyString();
        if (!StringUtils.hasText(content)) {
            content = request.getQueryString();
        }
        String paramName = webProperties.getApiSign().getParamNameSignature();
        String signature = request.getHeader(paramName);
        if (!StringUtils.hasText(signature)) {
            signature = request.getParameter(paramName);
        }

        if (!apiSignatureProvider.verifySign(method, url, content, signature)) {
            throw new BusinessException(ApiCode.SIGNATURE_ERROR, ApiCode.SIGNATURE_ERROR.getMsg());
        }
        return true;
    }
}
