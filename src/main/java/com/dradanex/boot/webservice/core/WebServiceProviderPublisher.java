/*
 * Publishes one service implementation as a web service endpoint described by its
 * WebServiceProvider annotation; the CXF runner uses the annotation's path.
 */
package com.dradanex.boot.webservice.core;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceProvider;

import org.springframework.lang.NonNull;

/**
 * 说明：发布WebService服务
 */
public interface WebServiceProviderPublisher {
    void publish2(@NonNull Object serviceImpl, String beanName, @NonNull WebServiceProvider serviceProviderAnnotation);
}
