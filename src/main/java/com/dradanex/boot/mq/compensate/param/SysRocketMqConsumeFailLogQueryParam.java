/*
 * Carries the filter fields for querying records of failed message consumption, on top of the
 * ordered-query base it extends. Lombok's @Data generates the accessors, and equals and hashCode
 * also take in the superclass fields. The Swagger annotations only document each field for the
 * API.
 */
package com.dradanex.boot.mq.compensate.param;

import com.dradanex.cloudt.common.annotation.Comment;
import com.dradanex.cloudt.common.base.param.AbstractOrderQueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 * 架构补偿机制-消费失败记录
 * </p>
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "SysRocketMqConsumeFailLogQueryParam", description = "架构补偿机制-消费失败记录")
public class SysRocketMqConsumeFailLogQueryParam extends AbstractOrderQueryParam {
    private static final long serialVersionUID = -79464212496324836L;

    @ApiModelProperty("记录唯一ID")
    private Long id;
    /**
     * Only codes 1 to 4 are described here, with 4 covering all other causes.
     */
    @ApiModelProperty("消费失败类型：1：消费次数过多，2：业务异常，3：长时间无法消费,4:其他")
    private Integer typeId;
    /**
     * Compared as a plain string, so a filter must match PROCESSED or TO_BE_PROCESSED exactly.
     */
    @ApiModelProperty("消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理")
    private String alreadyDeal;
    @ApiModelProperty("消息体key")
    private String consumerKey;
    /**
     * Being an array, the body is compared by content in the generated equals and hashCode, not by
     * reference.
     */
    @ApiModelProperty("消息体")
    private byte[] consumerBoby;
    @ApiModelProperty("消息UUID")
    @Comment("消息UUID")
    private String messageUuid;
    @ApiModelProperty("消费者组")
    private String consumerGroup;
    @ApiModelProperty("消费主题")
    private String consumerTopic;
    @ApiModelProperty("自定义消费主题")
    private String customConsumerTopic;
    @ApiModelProperty("消费二级主题")
    private String consumerTag;
    @ApiModelProperty("消费数据详情")
    private String messageDetail;
    @ApiModelProperty("租户ID")
    private Long tenantId;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("记录创建者ID")
    private Long createUserId;
    @ApiModelProperty("记录创建者")
    private String creator;
    /**
     * Times are held as strings, so their format is whatever the caller sends.
     */
    @ApiModelProperty("记录创建时间")
    private String createTime;
    @ApiModelProperty("记录最后更新者ID")
    private Long modifyUserId;
    @ApiModelProperty("记录最后更新者")
    private String updater;
    @ApiModelProperty("记录最后更新时间")
    private String modifyTime;
    /**
     * Uses 0 and 1 only, as described.
     */
    @ApiModelProperty("逻辑删除，0：未删除，1：已删除")
    private Integer deleteFlag;
    @ApiModelProperty("锁版本")
    private Integer auditDataVersion;
    @ApiModelProperty("sec_bu_id")
    private Long secBuId;
    @ApiModelProperty("sec_user_id")
    private Long secUserId;
    @ApiModelProperty("sec_ou_id")
    private Long secOuId;

}
