package com.dradanex.boot.auth.provider.provider.wecom.param.login;

import com.dradanex.boot.auth.provider.provider.wecom.param.BaseWecomResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * openid转userid的结果
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenId2UserIdResult extends BaseWecomResult {
    private static final long serialVersionUID = 1L;

    private String userid;
}
