package com.dradanex.boot.auth.provider.provider.wechat.param;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 小程序用户的手机号
 */
@Getter
@Setter
public class WechatPhoneInfo extends BaseWechatResult {

    @JsonProperty("phone_info")
    private PhoneInfo phoneInfo;

    /**
     * 手机号信息
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PhoneInfo implements Serializable {
        private static final long serialVersionUID = -2091837456721930291L;

        /**
         * 用户绑定的手机号（国外手机号会有区号）
         */
        private String phoneNumber;

        /**
         * 没有区号的手机号
         */
        private String purePhoneNumber;

        private String countryCode;
    }
}
