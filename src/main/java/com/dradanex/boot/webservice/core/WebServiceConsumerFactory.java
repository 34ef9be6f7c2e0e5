/*
 * Builds a client object for an annotated interface; the registrar calls it once per scanned
 * interface and registers the result under beanName.
 */
package com.dradanex.boot.webservice.core;

import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceConsumer;

import org.springframework.lang.NonNull;

/**
 * 说明：创建WebService客户端
 */
public interface WebServiceConsumerFactory {
    Object createConsumer(@NonNull Class<?> interFaceType, String beanName, @NonNull WebServiceConsumer serviceConsumerAnnotation);
}
