package com.dradanex.boot.condition;

import com.dradanex.boot.support.CloudtStarterTool;
import com.dradanex.cloudt.common.constant.TenantIsolateStrategy;

import java.util.Arrays;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * {@link ConditionalOnTenant}的条件
 */
class OnTenantCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        if (!CloudtStarterTool.enabledTenant(context.getEnvironment())) {
            return false;
        }
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnTenant.class.getName());
        TenantIsolateStrategy[] strategies = attributes == null ? null : (TenantIsolateStrategy[]) attributes.get("isolateStrategy");
        if (strategies == null || strategies.length == 0) {
            return true;
        }
        TenantIsolateStrategy current = TenantIsolateStrategy.parse(context.getEnvironment().getProperty("elitesland.tenant.client.isolate-strategy"));
        return Arrays.asList(strategies).contains(current);
    }
}
