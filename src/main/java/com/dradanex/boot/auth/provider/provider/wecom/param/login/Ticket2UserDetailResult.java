package com.dradanex.boot.auth.provider.provider.wecom.param.login;

import com.dradanex.boot.auth.provider.provider.wecom.param.BaseWecomResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 以成员票据获取的成员详情
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket2UserDetailResult extends BaseWecomResult {
    private static final long serialVersionUID = 1L;

    private String userid;

    private String gender;

    private String avatar;

    private String mobile;

    private String email;

    private String biz_mail;
}
