/*
 * Holds one message a producer sent: its identifier, body text, topic, consumer group and a code.
 * Lombok supplies accessors, a builder and both constructors.
 */
package com.dradanex.boot.mq.compensate.message;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqMessageDTO {


    @ApiModelProperty("生产者发送消息的标识")
    private Long id;


    @ApiModelProperty("生产者发送消息体")
    private String sendData;

    @ApiModelProperty("消息的主题topic")
    private String messageTopic;

    @ApiModelProperty("消费者消费的组")
    private String messageGroup;

    @ApiModelProperty("编码")
    private String code;

    

}
