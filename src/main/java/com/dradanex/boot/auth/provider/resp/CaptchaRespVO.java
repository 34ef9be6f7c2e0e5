package com.dradanex.boot.auth.provider.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 图形验证码
 */
@Data
@ApiModel(description = "图形验证码")
public class CaptchaRespVO implements Serializable {
    private static final long serialVersionUID = -1879304785529314617L;

    @ApiModelProperty(value = "验证码ID，登录时以参数capuid传回", position = 1)
    private String id;

    @ApiModelProperty(value = "验证码图片（data URL，PNG）", position = 2)
    private String image;
}
