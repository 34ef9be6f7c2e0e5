package com.dradanex.boot.mq.config.support.queue;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.dradanex.boot.mq.MessageQueueListener;
import com.dradanex.boot.mq.common.MessageQueueStorage;
import com.dradanex.boot.mq.common.model.StoreMessageDTO;
import com.dradanex.boot.mq.config.CloudtMqProperties;
import com.dradanex.boot.provider.TenantClientProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 消费结果：任一监听器失败即记为失败
 */
class AbstractMqProviderTest {

    @Test
    void earlierListenerFailureIsNotOverwrittenByLaterSuccess() {
        List<String> results = new ArrayList<>();
        AbstractMqProvider provider = new AbstractMqProvider(new CloudtMqProperties(), List.of(new MessageQueueStorage() {
            @Override
            public void saveMessage(StoreMessageDTO message) {
            }

            @Override
            public void updateSendResult(String messageId, boolean success, String failReason) {
            }

            @Override
            public void updateConsumeResult(String messageId, boolean success, String failReason, long costTime) {
                results.add(messageId + ":" + success + ":" + (failReason != null && failReason.contains("第一个监听器失败")));
            }
        }), mock(TenantClientProvider.class), "test") {
            @Override
            protected void sendMessage(String channel, String messageId, long tenantId, String payload) {
            }
        };
        List<String> received = new ArrayList<>();
        MessageQueueListener<String> failing = listener(message -> {
            throw new IllegalStateException("第一个监听器失败");
        });
        MessageQueueListener<String> succeeding = listener(received::add);
        ReflectionTestUtils.setField(provider, "listenerMap", Map.of("orders", List.of(
                new AbstractMqProvider.MessageQueueListenerWrapper(failing), new AbstractMqProvider.MessageQueueListenerWrapper(succeeding))));

        provider.consumeMessage("orders", "m1", -1L, "\"订单1\"");

        assertThat(received).containsExactly("订单1");
        assertThat(results).containsExactly("m1:false:true");
    }

    private static MessageQueueListener<String> listener(java.util.function.Consumer<String> consumer) {
        return new MessageQueueListener<>() {
            @Override
            public String[] channels() {
                return new String[]{"orders"};
            }

            @Override
            public void onConsume(String channel, String message) {
                consumer.accept(message);
            }
        };
    }
}
