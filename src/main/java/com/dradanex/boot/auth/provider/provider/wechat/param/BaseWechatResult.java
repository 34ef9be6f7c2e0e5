package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 微信接口的结果
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseWechatResult implements Serializable {
    private static final long serialVersionUID = 3581279103651218570L;

    /**
     * 错误码，0或无为成功
     */
    @JsonProperty("errcode")
    private Integer errCode;

    /**
     * 错误信息
     */
    @JsonProperty("errmsg")
    private String errMsg;

    @JsonIgnore
    public boolean isSuccess() {
        return errCode == null || errCode == 0;
    }
}
