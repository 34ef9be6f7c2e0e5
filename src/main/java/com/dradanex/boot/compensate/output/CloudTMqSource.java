package com.dradanex.boot.compensate.output;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

/**
 * @description 定义通用输出接口-用作输出消息
 */
public interface CloudTMqSource {
        String CLOUDT_OUTPUT1 = "cloudt-output";
        @Output(CLOUDT_OUTPUT1)
        MessageChannel sendOutput1();
}
