/*
 * Keeps the ApplicationContext and SpringApplication in static fields for code that cannot have
 * them injected; the setters are package-private, and each getter returns null until its setter
 * has run.
 */
package com.dradanex.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

/**
 * Spring上下文管理
 *
 */
public class CloudtSpringContextHolder {
    private static ApplicationContext applicationContext;
    private static SpringApplication springApplication;

    public static ApplicationContext getApplicationContext() {
        return CloudtSpringContextHolder.applicationContext;
    }

    public static SpringApplication getSpringApplication() {
        return CloudtSpringContextHolder.springApplication;
    }

    static void setApplicationContext(ApplicationContext ctx) {
        applicationContext = ctx;
    }

    static void setSpringApplication(SpringApplication springApplication) {
        // An application whose main class was not detected is skipped, so any earlier stored value
        // stays in place.
        if (springApplication.getMainApplicationClass() == null) {
            return;
        }
        CloudtSpringContextHolder.springApplication = springApplication;
    }
}
