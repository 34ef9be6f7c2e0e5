package com.dradanex.boot.mq.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/**
 * 按elitesland.mq.*写入的topic绑定：前缀、默认topic、topic映射的消费组
 */
class CloudtMqEnvironmentListenerTest {

    private static final String BINDINGS = "spring.cloud.stream.bindings.";

    @Test
    void bindingsWithAndWithoutTopicPrefix() {
        Map<String, Object> props = new HashMap<>(Map.of("spring.application.name", "app",
                "elitesland.mq.topic-mappings[0].topic", "orders", "elitesland.mq.topic-mappings[0].channels[0]", "order_created"));
        assertThat(derive(props))
                .containsEntry(BINDINGS + "cloudt_message_delegate_channel_input.group", "cloudt_message_consumer_app")
                .containsEntry(BINDINGS + "orders_input.destination", "orders")
                .containsEntry(BINDINGS + "orders_input.group", "orderscloudt_message_consumer_app");

        props.put("elitesland.mq.topic-prefix", "dev_");
        assertThat(derive(props))
                .containsEntry(BINDINGS + "cloudt_message_delegate_channel_output.destination", "dev_cloudt_message_delegate_channel")
                .containsEntry(BINDINGS + "cloudt_message_delegate_channel_input.group", "dev_cloudt_message_consumer_app")
                .containsEntry(BINDINGS + "orders_input.destination", "dev_orders")
                .containsEntry(BINDINGS + "orders_input.group", "dev_orderscloudt_message_consumer_app");

        props.put("elitesland.mq.enabled", "false");
        assertThat(derive(props)).isEmpty();
    }

    private static Map<String, Object> derive(Map<String, Object> props) {
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", props));
        Map<String, Object> defaults = new HashMap<>();
        environment.getPropertySources().addLast(new MapPropertySource("defaultProperties", defaults));
        GenericApplicationContext context = new GenericApplicationContext();
        context.setEnvironment(environment);
        new CloudtMqEnvironmentListener().onApplicationEvent(new ApplicationContextInitializedEvent(new SpringApplication(), new String[0], context));
        return defaults;
    }
}
