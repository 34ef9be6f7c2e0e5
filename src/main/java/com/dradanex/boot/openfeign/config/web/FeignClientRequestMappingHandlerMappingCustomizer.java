/*
 * Filters handler candidates for request mapping by rejecting bean types annotated with
 * @FeignClient.
 */
package com.dradanex.boot.openfeign.config.web;

import com.dradanex.boot.web.common.RequestMappingHandlerMappingCustomizer;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.lang.NonNull;

public class FeignClientRequestMappingHandlerMappingCustomizer implements RequestMappingHandlerMappingCustomizer {
    // Types annotated with @FeignClient are not treated as request handlers
    @Override
    public boolean isHandler(@NonNull Class<?> beanType) {
        // Any bean type without @FeignClient returns true, so only annotated types are rejected.
        return !beanType.isAnnotationPresent(FeignClient.class);
    }
}
