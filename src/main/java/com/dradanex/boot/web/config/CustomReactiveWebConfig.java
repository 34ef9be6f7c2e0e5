/*
 * Registers a ReactiveWebLogTraceHandler at highest precedence, only in reactive web applications.
 * It passes the handler the application name inherited from the parent class.
 */
package com.dradanex.boot.web.config;

import com.dradanex.boot.web.config.trace.ReactiveWebLogTraceHandler;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class CustomReactiveWebConfig extends AbstractCustomWebConfig {

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ReactiveWebLogTraceHandler reactiveWebLogTraceHandler() {
        return new ReactiveWebLogTraceHandler(applicationName);
    }

}
