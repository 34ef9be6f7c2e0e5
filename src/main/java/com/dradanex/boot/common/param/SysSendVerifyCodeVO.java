package com.dradanex.boot.common.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 发送验证码的请求
 */
@Data
@ApiModel(description = "发送验证码")
public class SysSendVerifyCodeVO implements Serializable {
    private static final long serialVersionUID = 4231983658736921754L;

    /**
     * 接收方式：短信
     */
    public static final String RECEIVER_TYPE_MOBILE = "mobile";

    /**
     * 接收方式：邮件
     */
    public static final String RECEIVER_TYPE_EMAIL = "email";

    @ApiModelProperty(value = "接收方式，mobile-短信、email-邮件", required = true, position = 1)
    @NotBlank(message = "接收方式为空")
    @Pattern(regexp = "mobile|email", message = "接收方式有误")
    private String receiverType;

    @ApiModelProperty(value = "手机号或邮箱", required = true, position = 2)
    @NotBlank(message = "手机号或邮箱为空")
    private String receiver;
}
