/*
 * Wires the API signature beans together. Each provider bean is created only when no bean of that
 * type already exists, so an application can replace any one of them. The signature provider is
 * built from whichever three providers end up in the context. On top of it the class defines a
 * RestTemplate carrying a client request interceptor and an ApiSignatureInterceptor, both given
 * the same WebProperties and signature provider.
 */
package com.dradanex.boot.web.config;

import com.dradanex.boot.util.RestTemplateFactory;
import com.dradanex.boot.web.common.signature.ApiSignatureContentProvider;
import com.dradanex.boot.web.common.signature.ApiSignatureParamProvider;
import com.dradanex.boot.web.common.signature.ApiSignatureProvider;
import com.dradanex.boot.web.common.signature.ApiVerifySignatureContentProvider;
import com.dradanex.boot.web.common.support.ApiSignatureClientHttpRequestInterceptor;
import com.dradanex.boot.web.common.support.DefaultApiSignatureContentProvider;
import com.dradanex.boot.web.common.support.DefaultApiSignatureParamProvider;
import com.dradanex.boot.web.common.support.DefaultApiSignatureProvider;
import com.dradanex.boot.web.common.support.DefaultApiVerifySignatureContentProvider;
import com.dradanex.boot.web.config.filter.ApiSignatureInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * The whole class is active only when this property is exactly "true"; a missing or any other
 * value skips every bean below.
 */
@ConditionalOnProperty(prefix = "elitesland.web.api-sign", name = "enabled", havingValue = "true")
public class CloudtApiSignatureAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(CloudtApiSignatureAutoConfiguration.class);

    private final WebProperties webProperties;

    public CloudtApiSignatureAutoConfiguration(WebProperties webProperties) {
        this.webProperties = webProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public ApiSignatureParamProvider defaultApiSignatureParamProvider() {
        return new DefaultApiSignatureParamProvider(webProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public ApiSignatureContentProvider defaultApiSignatureContentProvider() {
        return new DefaultApiSignatureContentProvider();
    }

    @Bean
    @ConditionalOnMissingBean
    public ApiVerifySignatureContentProvider apiVerifySignatureContentProvider() {
        return new DefaultApiVerifySignatureContentProvider();
    }

    /**
     * The three arguments are whatever beans won, either these defaults or the application's own.
     */
    @Bean
    @ConditionalOnMissingBean
    public ApiSignatureProvider apiSignatureProvider(ApiSignatureParamProvider signatureParamProvider,
                                                     ApiSignatureContentProvider signatureContentProvider,
                                                     ApiVerifySignatureContentProvider verifySignatureContentProvider) {
        return new DefaultApiSignatureProvider(webProperties, signatureParamProvider, signatureContentProvider, verifySignatureContentProvider);
    }

    /**
     * This bean and the one below have no missing-bean condition, so they are always defined while
     * the class is active.
     */
    @Bean("restTemplateCloudtSignable")
    public RestTemplate restTemplateCloudtSignable(ApiSignatureProvider apiSignatureProvider) {
        ApiSignatureClientHttpRequestInterceptor signatureInterceptor = new ApiSignatureClientHttpRequestInterceptor(webProperties, apiSignatureProvider);
        // RestTemplateFactory builds the template, and the customizer only appends the signature
        // interceptor to its interceptor list.
        return RestTemplateFactory.instance(builder -> builder.additionalInterceptors(signatureInterceptor));
    }

    /**
     * This bean is handed the same provider as the RestTemplate above, so incoming checks use the
     * same config lookup and keys.
     */
    @Bean
    public ApiSignatureInterceptor apiSignatureInterceptor(ApiSignatureProvider apiSignatureProvider) {
        logger.info("启用接口验签");
        return new ApiSignatureInterceptor(webProperties, apiSignatureProvider);
    }

}
