/*
 * Reacts to Spring Boot's starting event by installing CloudtBeanNameGenerator on the application
 * and passing the application to CloudtSpringContextHolder.
 */
package com.dradanex.boot;

import com.dradanex.boot.support.CloudtBeanNameGenerator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;

/**
 * 设置BeanName生成器
 */
class CloudtContextApplicationRunListener implements SmartApplicationListener {

    @Override
    public boolean supportsEventType(final Class<? extends ApplicationEvent> eventType) {
        // The check is reversed, so it is true for ApplicationStartingEvent or any supertype such
        // as ApplicationEvent.
        return eventType.isAssignableFrom(ApplicationStartingEvent.class);
    }

    @Override
    public void onApplicationEvent(final ApplicationEvent event) {
        // Supertype matches let other events reach this method, so they are filtered out here.
        if (event instanceof ApplicationStartingEvent) {
            onApplicationStarting((ApplicationStartingEvent) event);
        }
    }

    private void onApplicationStarting(ApplicationStartingEvent event) {
        SpringApplication application = event.getSpringApplication();
        // Set at starting so bean names use it once the context is built.
        application.setBeanNameGenerator(CloudtBeanNameGenerator.INSTANCE);

        CloudtSpringContextHolder.setSpringApplication(application);
    }
}
