/*
 * Serializable value object describing one failed message-consumption record for the compensation
 * mechanism, exposed through Swagger API docs. Lombok generates accessors, equality and a builder.
 */
package com.dradanex.boot.mq.compensate.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@Builder
@ApiModel(value = "vo.model.compensate.com.dradanex.cloudt.core.SysRocketMqConsumeFailLogVO", description = "架构补偿机制-消费失败记录")
public class SysRocketMqConsumeFailLogVO implements Serializable {

    private static final long serialVersionUID = -80071869539805588L;

    @ApiModelProperty("记录唯一ID")
    private Long id;

    /**
     * Type codes: 1 for too many attempts, 2 for business exception, 3 for long unconsumable, 4
     * for other.
     */
    @ApiModelProperty(value = "消费失败类型：1：消费次数过多，2：业务异常，3：长时间无法消费,4:其他")
    private Integer typeId;

    /**
     * Expected values are PROCESSED or TO_BE_PROCESSED.
     */
    @ApiModelProperty("消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理")
    private String alreadyDeal;

    @ApiModelProperty("消息体key")
    private String consumerKey;

    /**
     * The body is held both as raw bytes and as text (next field), and nothing here keeps them in
     * sync.
     */
    @ApiModelProperty("消息体")
    private byte[] consumerBoby;

    @ApiModelProperty("消息体")
    private String consumerBobyString;

    @ApiModelProperty("消费二级主题")
    private String consumerTag;

    @ApiModelProperty("消费者组")
    private String consumerGroup;

    @ApiModelProperty("消费主题")
    private String consumerTopic;

    @ApiModelProperty("消费数据详情")
    private String messageDetail;

    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "记录创建者ID")
    private Long createUserId;

    @ApiModelProperty(value = "记录创建者")
    private String creator;

    @ApiModelProperty(value = "记录创建时间")
    private LocalDateTime createTime;

    @ApiModelProperty(value = "记录最后更新者ID")
    private Long modifyUserId;

    @ApiModelProperty(value = "记录最后更新者")
    private String updater;

    @ApiModelProperty(value = "记录最后更新时间")
    private LocalDateTime modifyTime;

    /**
     * Soft delete marker, where 0 means not deleted and 1 means deleted.
     */
    @ApiModelProperty(value = "逻辑删除，0：未删除，1：已删除")
    private Integer deleteFlag;

    @ApiModelProperty(value = "锁版本")
    private Integer auditDataVersion;

    @ApiModelProperty(value = "sec_bu_id")
    private Long secBuId;

    @ApiModelProperty(value = "sec_user_id")
    private Long secUserId;

    @ApiModelProperty(value = "sec_ou_id")
    private Long secOuId;


}
