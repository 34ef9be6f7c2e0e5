package com.dradanex.boot.auth.provider.provider.wecom.param.login;

import com.dradanex.boot.auth.provider.provider.wecom.param.BaseWecomResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 以授权码获取的成员身份
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Code2UserInfoResult extends BaseWecomResult {
    private static final long serialVersionUID = 1L;

    /**
     * 企业成员的userid
     */
    private String userid;

    /**
     * 成员票据，用于获取成员详情
     */
    private String user_ticket;

    /**
     * 非企业成员的openid
     */
    private String openid;

    private String external_userid;
}
