/*
 * Spring Cloud Stream binding interface. The annotation values name the publishing (output) and
 * subscribing (input) bindings that configuration refers to.
 */
package com.dradanex.boot.mq.config.support.queue.messagechannel;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

public interface CloudtMessageChannel {

    /**
     * 消息发布通道
     * @return 消息通道
     */
    @Output("cloudt_message_delegate_channel_output")
    MessageChannel output();

    /**
     * 消息订阅通道
     *
     * @return 消息通道
     */
    @Input("cloudt_message_delegate_channel_input")
    MessageChannel input();
}
