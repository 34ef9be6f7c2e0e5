package com.dradanex.boot.compensate.param;

import com.dradanex.cloudt.common.annotation.Comment;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@ApiModel(value = "SysRocketMqConsumeFailLogCreateParam", description = "架构补偿机制-消费失败记录")
@Data
public class SysRocketMqConsumeFailLogCreateParam implements Serializable {

    private static final long serialVersionUID = -71622024514120990L;

    /**
     * 记录唯一ID
     */
    @ApiModelProperty(value = "记录唯一ID")
    private Long id;

    /**
     * 消费失败类型：1：消费次数过多，2：业务异常，3：长时间无法消费,4:其他
     */
    @ApiModelProperty("消费失败类型：1：消费次数过多，2：业务异常，3：长时间无法消费,4:其他")
    private Integer typeId;


    /**
     * 消费失败的次数
     */
    @ApiModelProperty(value = "消费失败的次数")
    private Integer reconsumeTimes;

    /**
     * 消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理
     */
    @ApiModelProperty(value = "消费失败是否已处理；PROCESSED：已处理，TO_BE_PROCESSED:待处理")
    private String alreadyDeal;

    /**
     * 消息体key
     */
    @ApiModelProperty(value = "消息体key")
    private String consumerKey;

    /**
     * 消息体
     */
    @ApiModelProperty("消息体")
    private byte[] consumerBoby;

    /**
     * 消息UUID
     */
    @ApiModelProperty("消息UUID")
    @Comment("消息UUID")
    private String messageUuid;

    /**
     * 消费者组
     */
    @ApiModelProperty(value = "消费者组")
    private String consumerGroup;

    /**
     * 消费主题
     */
    @ApiModelProperty(value = "消费主题")
    private String consumerTopic;

    /**
     * 消费二级主题
     */
    @ApiModelProperty(value = "消费二级主题")
    private String consumerTag;

    /**
     * 消费数据详情
     */
    @ApiModelProperty(value = "消费数据详情")
    private String messageDetail;

    /**
     * 租户ID
     */
    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    /**
     * 备注
     */
    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * 记录创建者ID
     */
    @ApiModelProperty(value = "记录创建者ID")
    private Long createUserId;

    /**
     * 记录创建者
     */
    @ApiModelProperty(value = "记录创建者")
    private String creator;

    /**
     * 记录创建时间
     */
    @ApiModelProperty(value = "记录创建时间")
    private String createTime;

    /**
     * 记录最后更新者ID
     */
    @ApiModelProperty(value = "记录最后更新者ID")
    private Long modifyUserId;

    /**
     * 记录最后更新者
     */
    @ApiModelProperty(value = "记录最后更新者")
    private String updater;

    /**
     * 记录最后更新时间
     */
    @ApiModelProperty(value = "记录最后更新时间")
    private String modifyTime;

    /**
     * 逻辑删除，0：未删除，1：已删除
     */
    @ApiModelProperty(value = "逻辑删除，0：未删除，1：已删除")
    private Integer deleteFlag;

    /**
     * 锁版本
     */
    @ApiModelProperty(value = "锁版本")
    private Integer auditDataVersion;

    /**
     * sec_bu_id
     */
    @ApiModelProperty(value = "sec_bu_id")
    private Long secBuId;

    /**
     * sec_user_id
     */
    @ApiModelProperty(value = "sec_user_id")
    private Long secUserId;

    /**
     * sec_ou_id
     */
    @ApiModelProperty(value = "sec_ou_id")
    private Long secOuId;
}
