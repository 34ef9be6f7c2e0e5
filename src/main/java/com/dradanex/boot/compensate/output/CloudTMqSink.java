package com.dradanex.boot.compensate.output;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

/**
 * @description 定义通用输入接口-用作接收消息
 */
public interface CloudTMqSink {
        String CLOUDTINPUT = "cloudt-input";
        @Input(CLOUDTINPUT)
        SubscribableChannel cloudInput1();
}
