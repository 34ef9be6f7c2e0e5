package com.dradanex.boot.condition;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

/**
 * {@link ConditionalOnRpc}的条件：所需的远程调用框架在类路径中
 */
class OnRpcCondition implements Condition {

    private static final String DUBBO = "org.apache.dubbo.config.spring.context.annotation.EnableDubbo";
    private static final String OPEN_FEIGN = "org.springframework.cloud.openfeign.FeignClient";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnRpc.class.getName());
        if (attributes == null) {
            return true;
        }
        ClassLoader classLoader = context.getClassLoader();
        if (Boolean.TRUE.equals(attributes.get("requiredDubbo")) && !ClassUtils.isPresent(DUBBO, classLoader)) {
            return false;
        }
        return !Boolean.TRUE.equals(attributes.get("requiredOpenFeign")) || ClassUtils.isPresent(OPEN_FEIGN, classLoader);
    }
}
