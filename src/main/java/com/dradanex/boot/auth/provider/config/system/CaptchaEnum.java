/*
 * Lists the purposes a captcha can serve; login is the only one.
 */
package com.dradanex.boot.auth.provider.config.system;

public enum CaptchaEnum {
    //登录
    LOGIN;
}
