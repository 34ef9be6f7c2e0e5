/*
 * Subscribes a Spring Cloud Stream input channel for each configured input name and hands every
 * received message to MessageChannelMqProvider.consumer with its payload turned into a string.
 * After injection, initialization loads the binding target factories from the bean factory, then
 * creates, subscribes and records each input in inputHolders. Message headers pass through
 * unchanged.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import com.dradanex.boot.util.ArrayUtil;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.binding.AbstractBindableProxyFactory;
import org.springframework.cloud.stream.binding.BoundTargetHolder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

public class CloudtBindableProxyFactory extends AbstractBindableProxyFactory implements InitializingBean {

    /**
     * Consumer channel names. Each one gets its own channel and subscription in
     * afterPropertiesSet.
     */
    private final String[] inputNames;
    private MessageChannelMqProvider messageChannelMqProvider;
    private BeanFactory beanFactory;

    public CloudtBindableProxyFactory(Class<?> type, String[] inputNames) {
        super(type);
        this.inputNames = inputNames;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // 消费通道
        if (ArrayUtil.isEmpty(this.inputNames)) {
            // With no input names, nothing is subscribed or registered.
            return;
        }

        this.populateBindingTargetFactories(this.beanFactory);

        // 为每个输入通道订阅消息
        for (String inputName : this.inputNames) {
            // The cast requires the MessageChannel factory to return a subscribable channel.
            // Otherwise a ClassCastException stops initialization.
            SubscribableChannel subscriptionChannel = (SubscribableChannel) getBindingTargetFactory(MessageChannel.class).createInput(inputName);
            //noinspection Convert2Lambda
            subscriptionChannel.subscribe(new MessageHandler() {
                @Override
                public void handleMessage(Message<?> message) throws MessagingException {
                    String payload;
                    // Byte payloads are decoded with the platform default charset. Any other
                    // payload becomes its toString value.
                    if (message.getPayload() instanceof byte[]) {
                        payload = new String((byte[]) message.getPayload());
                    } else {
                        payload = message.getPayload().toString();
                    }
                    // 构建消息
                    Message<String> cloudtMessage = MessageBuilder.createMessage(
                            payload,
                            message.getHeaders()
                    );
                    // 消息消费
                    messageChannelMqProvider.consumer(cloudtMessage);
                }
            });
            // Recording the channel in the inherited inputHolders map registers it with the
            // binding support under its input name.
            this.inputHolders.put(inputName, new BoundTargetHolder(subscriptionChannel, true));
        }
    }

    @Autowired
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Autowired
    public void setMessageChannelMqProvider(MessageChannelMqProvider messageChannelMqProvider) {
        this.messageChannelMqProvider = messageChannelMqProvider;
    }
}
