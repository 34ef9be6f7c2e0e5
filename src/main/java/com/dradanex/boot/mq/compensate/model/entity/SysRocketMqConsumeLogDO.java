/*
 * JPA entity for the sys_rocket_mq_consume_log table, holding one row per RocketMQ message
 * consumption with its queue, identifiers, consumer group, topic, retry count, outcome and failure
 * text. Inherited BaseModel columns join these fields, and Lombok's equals and hashCode include
 * them. @DynamicUpdate makes Hibernate update only changed columns, and chained setters return
 * this.
 */
package com.dradanex.boot.mq.compensate.model.entity;

import com.dradanex.boot.common.convert.BooleanToIntegerConverter;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.cloudt.common.annotation.Comment;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.DynamicUpdate;

/**
 * 架构补偿机制-消费记录
 */
@Entity
@Table(name = "sys_rocket_mq_consume_log")
@org.hibernate.annotations.Table(appliesTo = "sys_rocket_mq_consume_log", comment = "架构补偿机制-消费记录")
@ApiModel(value = "架构补偿机制-消费记录", description = "架构补偿机制-消费记录")
@DynamicUpdate
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class SysRocketMqConsumeLogDO extends BaseModel implements Serializable {

    /**
     * ToStringSerializer writes this Long as a JSON string, so JavaScript clients keep full
     * precision beyond 2^53.
     */
    @ApiModelProperty("消息行号")
    @JsonSerialize(using = ToStringSerializer.class)
    @Comment("消息行号")
    private Long lineNum;

    @ApiModelProperty("消息体key")
    @Comment("消息体key")
    private Integer queueId;

    @ApiModelProperty("消息标识")
    @Comment("消息标识")
    private String messageId;

    @ApiModelProperty("消息UUID")
    @Comment("消息UUID")
    private String messageUuid;

    @ApiModelProperty("重复消费的次数")
    @Comment("消息标识")
    private Integer reconsumeTimes;

    @ApiModelProperty("消息体key")
    @Comment("消息体key")
    @Column
    private String consumerKey;

    @ApiModelProperty("消费者组")
    @Comment("消费者组")
    @Column
    private String consumerGroup;

    @ApiModelProperty("消费主题")
    @Comment("消费主题")
    @Column
    private String consumerTopic;

    /**
     * Stored through BooleanToIntegerConverter rather than the default Boolean column mapping.
     */
    @ApiModelProperty("是否消费成功:true:成功，false:失败")
    @Comment("是否消费成功:true:成功，false:失败")
    @Column
    @Convert(converter = BooleanToIntegerConverter.class)
    private Boolean isSuccess;

    @ApiModelProperty("失败详情")
    @Comment("失败详情")
    @Column
    private String failDetail;

}
