/*
 * Maps one consume-failure record to table sys_rocket_mq_consume_fail_log. It keeps the raw
 * message body with its key, group, topic, tag and UUID, plus a numeric failure type and a
 * processing-state string. Audit, tenant and id columns come from BaseModel. Lombok adds chained
 * setters and equality that includes the superclass fields.
 */
package com.dradanex.boot.mq.compensate.model.entity;

import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.cloudt.common.annotation.Comment;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Because consumerKey is unique, inserting a second record with the same key fails. DynamicUpdate
 * writes only changed columns, so updating alreadyDeal leaves the body column out of the
 * statement.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
@Entity
@Table(name = "sys_rocket_mq_consume_fail_log",
        uniqueConstraints = {@UniqueConstraint(columnNames={"consumerKey"})}
)
@org.hibernate.annotations.Table(appliesTo = "sys_rocket_mq_consume_fail_log", comment = "架构补偿机制-消费失败记录")
@ApiModel(value = "架构补偿机制-消费失败记录", description = "架构补偿机制-消费失败记录")
@DynamicUpdate
public class SysRocketMqConsumeFailLogDO extends BaseModel implements Serializable {



    @ApiModelProperty("消费失败类型；1：消费次数过多，2：业务异常，3：长时间无法消费")
    @Comment("消费失败类型：1：消费次数过多，2：业务异常，3：长时间无法消费,4:其他")
    @Column
    private Integer typeId;



    // Plain text; only the two listed values are described.
    @ApiModelProperty("消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理")
    @Comment("消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理")
    @Column
    private String alreadyDeal;


    @ApiModelProperty("消息体key")
    @Comment("消息体key")
    @Column
    private String consumerKey;


    @ApiModelProperty("消息体")
    @Comment("消息体")
    @Lob
    @Column
    private byte[] consumerBoby;

    @ApiModelProperty("消费者组")
    @Comment("消费者组")
    @Column
    private String consumerGroup;


    @ApiModelProperty("消费主题")
    @Comment("消费主题")
    @Column
    private String consumerTopic;



    @ApiModelProperty("消费二级主题")
    @Column
    private String consumerTag;



    // Without @Column this field is still persisted, under JPA's default field mapping.
    @ApiModelProperty("消息UUID")
    @Comment("消息UUID")
    private String messageUuid;

}
