/*
 * Catches ApplicationStartingEvent during Spring Boot startup and passes its SpringApplication to
 * CloudtSpringContextHolder.
 */
package com.dradanex.boot;

import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.lang.NonNull;

/**
 * Spring上下文管理Listener，获取SpringApplication
 *
 */
class CloudtSpringContextListener implements SmartApplicationListener{

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Also true for the supertypes of ApplicationStartingEvent, because the check runs from
        // the event type's side; the instanceof test in onApplicationEvent filters those out.
        return eventType.isAssignableFrom(ApplicationStartingEvent.class);
    }

    @Override
    public void onApplicationEvent(@NonNull ApplicationEvent event) {
        if (event instanceof ApplicationStartingEvent) {
            CloudtSpringContextHolder.setSpringApplication(((ApplicationStartingEvent)event).getSpringApplication());
        }
    }
}
