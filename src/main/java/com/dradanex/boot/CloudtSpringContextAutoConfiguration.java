/*
 * Once Spring calls setApplicationContext on this ApplicationContextAware bean, the context goes
 * into CloudtSpringContextHolder so static code can fetch beans from it.
 */
package com.dradanex.boot;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * Spring上下文管理类
 *
 */
class CloudtSpringContextAutoConfiguration implements ApplicationContextAware {
    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        CloudtSpringContextHolder.setApplicationContext(applicationContext);
    }
}
