/*
 * Listens for context initialization, derives the enabled-tenant value from the new context's
 * environment, and stores it in TenantContextHolder for later readers.
 */
package com.dradanex.boot.context;

import com.dradanex.boot.condition.ConditionalOnTenant;
import com.dradanex.boot.support.CloudtStarterTool;

import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;

@ConditionalOnTenant
class TenantEnvironmentListener implements SmartApplicationListener {
    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Matches when the given type is ApplicationContextInitializedEvent itself or one of its
        // supertypes.
        return eventType.isAssignableFrom(ApplicationContextInitializedEvent.class);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // The cast relies on supportsEventType having selected this event.
        TenantContextHolder.setEnabledTenant(CloudtStarterTool.enabledTenant(((ApplicationContextInitializedEvent) event).getApplicationContext().getEnvironment()));
    }
}
