package com.dradanex.boot.openfeign.config;

import feign.Feign;
import feign.Target;

import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.Targeter;

/**
 * 框架的Targeter，委托给{@link TargeterProxy}（本地接口直接调用）
 */
public class CloudtTargeter implements Targeter {

    private final Targeter delegate;

    public CloudtTargeter(Targeter delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T> T target(FeignClientFactoryBean factory, Feign.Builder feign, FeignContext context, Target.HardCodedTarget<T> target) {
        return delegate.target(factory, feign, context, target);
    }
}
