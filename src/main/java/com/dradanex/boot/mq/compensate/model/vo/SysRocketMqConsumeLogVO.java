/*
 * Carries one consumption-log record for the message compensation mechanism: the record ID,
 * message line number, message key, consumer group and topic, a success flag with failure detail,
 * and the tenant, audit, logical-delete, lock-version and sec_* scope fields. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString, and the Swagger annotations
 * describe each field for generated API documentation. The creation and update times are held as
 * strings rather than date types, so whatever fills them decides their format. isSuccess,
 * deleteFlag and the other wrapper-typed fields can be null when unset.
 */
package com.dradanex.boot.mq.compensate.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * <p>架构补偿机制-消费记录VO对象</p>
 */
@ApiModel(value = "vo.model.compensate.com.dradanex.cloudt.core.SysRocketMqConsumeLogVO", description = "架构补偿机制-消费记录")
@Data
public class SysRocketMqConsumeLogVO implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization compatible across recompiles. Changing it
     * makes instances serialized with the old value fail to deserialize with
     * InvalidClassException. Adding a field keeps older streams readable, with the new field left
     * at its default.
     */
    private static final long serialVersionUID = -89778626080466781L;

    /**
     * 记录唯一ID
     */
    @ApiModelProperty(value = "记录唯一ID")
    private Long id;
    /**
     * 消息行号
     */
    @ApiModelProperty(value = "消息行号")
    private Long lineNum;
    /**
     * 消息体key
     */
    @ApiModelProperty(value = "消息体key")
    private String consumerKey;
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
     * 是否消费成功:true:成功，false:失败
     */
    @ApiModelProperty(value = "是否消费成功:true:成功，false:失败")
    private Boolean isSuccess;
    /**
     * 失败详情
     */
    @ApiModelProperty(value = "失败详情")
    private String failDetail;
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
     * 逻辑删除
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
